package com.lorrotra.assistant.session

import kotlinx.coroutines.delay

/** Reconnect after [wait] seconds unless the user closed the session. */
private suspend fun scheduleReconnect(wait: Int) {
    // Seconds become milliseconds as a Long, so 5 becomes 5000.
    delay(wait * 1000L)
    // Checked after the wait, so closing during the delay still stops the reconnect.
    if (!AidoSession.userClosed) AidoSession.openOnce()
}
