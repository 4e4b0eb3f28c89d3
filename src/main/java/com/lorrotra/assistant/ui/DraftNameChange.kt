package com.lorrotra.assistant.ui

import androidx.compose.runtime.MutableState
import com.lorrotra.assistant.settings.AidoSettings
import kotlin.jvm.internal.Lambda

/** Writes the edited MAC into the settings draft. */
internal class DraftNameChange(
    private val draftDelegate: MutableState<AidoSettings>
) : Lambda<Unit>(1), Function1<String, Unit> {
    override fun invoke(it: String) {
        // Replaces the whole draft with a copy, so other fields keep their edits; text stored
        // untrimmed.
        draftDelegate.value = draftDelegate.value.copy(deviceMac = it)
    }
}
