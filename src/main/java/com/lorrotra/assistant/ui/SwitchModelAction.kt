package com.lorrotra.assistant.ui

import kotlin.jvm.internal.Lambda

/** Forwards the click to the switch-model callback. */
internal class SwitchModelAction(
    private val onSwitchModel: () -> Unit
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        // Runs the callback on every invocation; repeated clicks call it again each time.
        onSwitchModel()
    }
}
