package com.lorrotra.assistant.ui

/** Forwards the click to the switch-background callback. */
internal class SwitchBackgroundClick(
    private val onSwitchBackground: () -> Unit
) : () -> Unit {
    override fun invoke() {
        // Runs the callback on every invocation; repeated clicks call it again each time.
        onSwitchBackground()
    }
}
