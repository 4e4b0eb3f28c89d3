package com.lorrotra.assistant.ui

import androidx.compose.runtime.MutableState
import com.lorrotra.assistant.camera.CameraHub

/** Interop: extracted from Compose lambdas. */
internal class CameraStatsListener(
    private val camStatsDelegate: MutableState<CameraHub.Stats>
) : (CameraHub.Stats) -> Unit {
    /**
     * Writing the state value recomposes whatever reads these camera stats.
     */
    override fun invoke(stats: CameraHub.Stats) {
        camStatsDelegate.value = stats
    }
}
