/*
 * Waits 2600 ms, then sets the state's notice back to null.
 */
package com.lorrotra.assistant.session

import kotlinx.coroutines.delay

/** 瞬间提示几秒后清除。 */

object NotifyClearer {
    suspend operator fun invoke() {
        // delay suspends the coroutine without blocking the thread.
        delay(2600)
        AidoSession._state.value = AidoSession._state.value.copy(notice = null)
    }
}
