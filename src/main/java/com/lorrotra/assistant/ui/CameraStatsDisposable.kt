/*
 * Effect cleanup that resets CameraHub's stats callback to null on dispose.
 */
package com.lorrotra.assistant.ui

import androidx.compose.runtime.DisposableEffectResult
import com.lorrotra.assistant.camera.CameraHub

class CameraStatsDisposable : DisposableEffectResult {
    override fun dispose() {
        CameraHub.onStats = null
    }
}
