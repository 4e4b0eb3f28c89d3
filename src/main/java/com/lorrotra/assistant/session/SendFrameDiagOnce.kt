package com.lorrotra.assistant.session

import android.util.Base64
import android.util.Log

/** Send a single frame over the socket as a diagnostic frame. */
private suspend fun sendFrameDiagOnce(jpeg: ByteArray) {
    // Any failure, including from encoding, is only logged and never reaches the caller.
    runCatching {
        val b64 = Base64.encodeToString(jpeg, Base64.NO_WRAP)
        AidoSession.socket?.sendFrameDiag(b64)
        Log.i("AidoSession", "frame diag sent, ${jpeg.size}B")
    }.onFailure { e ->
        Log.w("AidoSession", "frame diag failed", e)
    }
}
