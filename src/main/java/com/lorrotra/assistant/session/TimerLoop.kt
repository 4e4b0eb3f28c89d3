/*
 * Runs until cancelled, and once a second writes whole seconds since connectedAtMs into
 * callDurationSec.
 */
package com.lorrotra.assistant.session

import kotlinx.coroutines.delay

/** 通话计时器：每秒刷新已连接时长显示；未连接(connectedAtMs 为 0)时显示 0 */
internal suspend fun AidoSession.timerLoop() {
    while (true) {
        // For example, 61,500 ms elapsed divides down to 61 seconds.
        val s = if (connectedAtMs > 0L) (System.currentTimeMillis() - connectedAtMs) / 1000L else 0L
        _state.value = _state.value.copy(callDurationSec = s)
        delay(1000)
    }
}
