package com.lorrotra.assistant.ui

import kotlin.jvm.internal.Lambda

/** Forwards the click to the switch-background callback. */
internal class SwitchBackgroundClick(
    private val onSwitchBackground: () -> Unit
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        // Runs the callback on every invocation; repeated clicks call it again each time.
        onSwitchBackground()
    }
}
