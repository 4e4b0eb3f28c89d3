package com.lorrotra.assistant.session

import android.util.Base64

/** Base64-encode each frame. */
private suspend fun encodeMotionFrames(
    frames: List<ByteArray>,
): List<String> = frames.map { Base64.encodeToString(it, Base64.NO_WRAP) }
