/*
 * Releases queued subtitle lines strictly in order, each once playback reaches its start frame or
 * after it has waited over 2 s, and otherwise polls every 60 ms.
 */
package com.lorrotra.assistant.session

import kotlinx.coroutines.delay

/** 单消费者泵：队首到点(音频真正播到 startFrame) 或 赶不上(2s) 就放出字幕；队列空即结束 */
internal suspend fun AidoSession.linePump() {
    while (pendingLines.isNotEmpty()) {
        val head = pendingLines.peekFirst() ?: break
        // With no audio player the position reads 0, so lines mostly leave through the 2 s
        // fallback.
        val pos = audio?.playPositionFrames ?: 0L
        val ready = pos >= head.startFrame || System.currentTimeMillis() - head.atMs > 2000
        if (ready) { pendingLines.pollFirst(); pendingLineCount = pendingLines.size; appendSpeakingSubtitle(head.text) } else delay(60)
    }
}
