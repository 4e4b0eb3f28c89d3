package com.lorrotra.assistant.ui

import androidx.compose.foundation.ScrollState

/** Reads the subtitle column's scroll range, for snapshotFlow. */
internal class ScrollMaxReader(private val scroll: ScrollState) : () -> Int {
    /**
     * Reads maxValue on each call rather than capturing it once.
     */
    override fun invoke(): Int = scroll.maxValue
}
