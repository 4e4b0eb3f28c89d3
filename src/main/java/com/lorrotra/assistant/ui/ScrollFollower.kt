package com.lorrotra.assistant.ui

import androidx.compose.foundation.ScrollState
import kotlinx.coroutines.flow.FlowCollector

/** Scrolls the subtitles to each new bottom unless the user has scrolled up from it. */
internal class ScrollFollower(
    private val scroll: ScrollState,
) : FlowCollector<Int> {
    private var lastMax = 0

    override suspend fun emit(value: Int) {
        // Follows only when within 48 px of the previous bottom: an old max of 500 needs a
        // position of at least 452.
        if (value > 0 && scroll.value >= lastMax - 48) scroll.scrollTo(value)
        lastMax = value
    }
}
