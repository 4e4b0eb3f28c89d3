package com.lorrotra.assistant.ui

/** Forwards the click to the switch-model callback. */
internal class SwitchModelAction(
    private val onSwitchModel: () -> Unit
) : () -> Unit {
    override fun invoke() {
        // Runs the callback on every invocation; repeated clicks call it again each time.
        onSwitchModel()
    }
}
