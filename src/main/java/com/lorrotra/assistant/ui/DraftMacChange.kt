package com.lorrotra.assistant.ui

import androidx.compose.runtime.MutableState
import com.lorrotra.assistant.settings.AidoSettings

/** Writes the edited MAC into the settings draft. */
internal class DraftMacChange(
    private val draft: MutableState<AidoSettings>
) : (String) -> Unit {
    override fun invoke(it: String) {
        // Replaces the whole draft with a copy, so other fields keep their edits; text stored
        // untrimmed.
        draft.value = draft.value.copy(deviceMac = it)
    }
}
