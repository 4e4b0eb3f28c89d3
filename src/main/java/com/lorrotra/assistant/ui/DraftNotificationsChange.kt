package com.lorrotra.assistant.ui

import androidx.compose.runtime.MutableState
import com.lorrotra.assistant.settings.AidoSettings
import kotlin.jvm.internal.Lambda

/** Writes the toggled notifications flag into the settings draft. */
internal class DraftNotificationsChange(
    private val draftDelegate: MutableState<AidoSettings>
) : Lambda<Unit>(1), Function1<Boolean, Unit> {
    override fun invoke(value: Boolean) {
        // Replaces the whole draft with a copy, so only the notifications flag changes; others
        // stay.
        draftDelegate.value = draftDelegate.value.copy(notifications = value)
    }
}
