/*
 * Callback storing each camera stats value it receives into a Compose state, so readers of that
 * state recompose.
 */
package com.lorrotra.assistant.ui

import androidx.compose.runtime.MutableState
import com.lorrotra.assistant.camera.CameraHub

internal class CameraStatsListener(
    private val camStats: MutableState<CameraHub.Stats>
) : (CameraHub.Stats) -> Unit {
    override fun invoke(stats: CameraHub.Stats) {
        camStats.value = stats
    }
}
