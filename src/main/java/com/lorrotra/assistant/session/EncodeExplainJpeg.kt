/*
 * Turns raw JPEG bytes into one unwrapped line of Base64 text.
 */
package com.lorrotra.assistant.session

import android.util.Base64

private fun encodeExplainJpeg(jpeg: ByteArray): String =
    Base64.encodeToString(jpeg, Base64.NO_WRAP)
