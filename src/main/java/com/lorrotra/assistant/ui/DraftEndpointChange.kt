package com.lorrotra.assistant.ui

import androidx.compose.runtime.MutableState
import com.lorrotra.assistant.settings.AidoSettings
import kotlin.jvm.internal.Lambda

/** Writes the edited OTA URL into the settings draft. */
internal class DraftEndpointChange(
    private val draftDelegate: MutableState<AidoSettings>
) : Lambda<Unit>(1), Function1<String, Unit> {
    override fun invoke(it: String) {
        // Replaces the whole draft with a copy; the URL text is stored unchecked, even empty.
        draftDelegate.value = draftDelegate.value.copy(otaUrl = it)
    }
}
