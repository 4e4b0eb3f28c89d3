/*
 * Effect cleanup that does nothing, for effects with nothing to release.
 */
package com.lorrotra.assistant.ui

import androidx.compose.runtime.DisposableEffectResult

class EmptyDisposable : DisposableEffectResult {
    override fun dispose() {}
}
