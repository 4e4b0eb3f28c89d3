package com.lorrotra.assistant.session

import kotlinx.coroutines.delay

/** Clear the tool hint after four seconds. */
private suspend fun showToolHint() {
    delay(4000L)
    // Null hides the hint, and copy keeps the other state fields.
    AidoSession._state.value = AidoSession._state.value.copy(toolHint = null)
}
