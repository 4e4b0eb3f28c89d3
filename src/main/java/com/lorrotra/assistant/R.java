package com.lorrotra.assistant;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7f060064;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0b0000;
    }
    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f040034;
    }
}
