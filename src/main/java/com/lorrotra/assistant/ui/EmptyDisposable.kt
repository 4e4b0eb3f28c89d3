package com.lorrotra.assistant.ui

import androidx.compose.runtime.DisposableEffectResult

/** Interop: extracted from Compose lambdas. */
class EmptyDisposable : DisposableEffectResult {
    /**
     * Nothing to release when the effect leaves composition or restarts.
     */
    override fun dispose() {}
}
