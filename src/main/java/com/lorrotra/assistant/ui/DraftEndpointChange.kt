package com.lorrotra.assistant.ui

import androidx.compose.runtime.MutableState
import com.lorrotra.assistant.settings.AidoSettings

/** Writes the edited OTA URL into the settings draft. */
internal class DraftEndpointChange(
    private val draft: MutableState<AidoSettings>
) : (String) -> Unit {
    override fun invoke(it: String) {
        // Replaces the whole draft with a copy; the URL text is stored unchecked, even empty.
        draft.value = draft.value.copy(otaUrl = it)
    }
}
