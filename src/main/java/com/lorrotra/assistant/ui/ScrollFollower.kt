package com.lorrotra.assistant.ui

import androidx.compose.foundation.ScrollState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/** Interop: extracted from Compose lambdas. */
internal class ScrollFollower(
    private val scroll: ScrollState,
    private val lastMax: Ref.IntRef
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Follows only when within 48 px of the previous bottom: an old max of 500 needs a
        // position of at least 452.
        if (value > 0 && scroll.value >= lastMax.element - 48) scroll.scrollTo(value)
        lastMax.element = value
    }
}
