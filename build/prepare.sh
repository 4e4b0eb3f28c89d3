#!/bin/bash
# Run by the pom (antrun, generate-sources) with java.home: puts every AAR's classes on the class paths,
# links the app's and the AARs' resources with Debian's aapt (an R class for each library package),
# writes Robolectric's test config and builds the JNI library aido_opus into target/native.
set -euo pipefail
T=$PWD/target
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/native"
res=() pkgs=()
for a in "$T"/aars-main/*.aar "$T"/aars-test/*.aar; do
    n=$(basename "$a" .aar) out=$T/classes
    if [[ $a == */aars-test/* ]]; then [ -e "$T/aars-main/$n.aar" ] && continue; out=$T/test-classes; fi
    d=$T/aar/$n
    unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -e "$j" ] && unzip -qo "$j" -d "$out"; done
    if [ -d "$d/res" ]; then
        # aapt1 knows neither <id name=".."/> nor android:lStar (API 31).
        { grep -rlE '<id |lStar' "$d/res" || true; } | xargs -r sed -i -E \
            -e 's/<id name="([^"]*)"\s*\/>/<item type="id" name="\1"\/>/g' \
            -e '/<attr name="android:lStar"\/>/d' -e 's/ android:lStar="[^"]*"//g'
        res+=(-S "$d/res")
    fi
    [ -s "$d/R.txt" ] && pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
# Debian's framework-res is API 29, which has no "microphone" service type: aapt links a copy without it
# (Robolectric reads the manifest itself, from test_config.properties).
sed 's/ android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > "$T/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --non-constant-id -M "$T/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" -A src/main/assets \
    -J "$T/generated-sources/r" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$T/resources.ap_"
# The app keeps its hand-written R (same ids, pinned by res/values/public.xml).
rm "$T/generated-sources/r/com/lorrotra/assistant/R.java"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$T/resources.ap_
android_custom_package=com.lorrotra.assistant
PROPS
inc=$1/include; [ -d "$inc" ] || inc=$1/../include
gcc -shared -fPIC -O2 -I"$inc" -I"$inc/linux" src/main/c/aido_opus.c -lopus -o "$T/native/libaido_opus.so"
