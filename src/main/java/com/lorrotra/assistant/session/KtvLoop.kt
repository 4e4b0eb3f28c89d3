/*
 * Reveals the last subtitle marked speaking one character per KTV_CHAR_MS. Each step writes a
 * fresh list into _state so observers see it, and the loop stops when no line is speaking or the
 * line is fully shown.
 */
package com.lorrotra.assistant.session

import kotlinx.coroutines.delay

/** 卡拉OK逐字：每 ~160ms 把“正在唱”那行多点亮一个字；找不到 speaking 行或该行已全部点亮时结束。 */
internal suspend fun AidoSession.ktvLoop() {
    delay(KTV_CHAR_MS)
    while (true) {
        val cur = _state.value.subtitles
        val idx = cur.indexOfLast { it.speaking }
        if (idx < 0) return
        val s = cur[idx]
        if (s.spoken >= s.text.length) return
        val list = cur.toMutableList()
        list[idx] = s.copy(spoken = s.spoken + 1)
        _state.value = _state.value.copy(subtitles = list)
        delay(KTV_CHAR_MS)
    }
}
