package com.lorrotra.assistant.ui

import androidx.compose.foundation.ScrollState

/** Interop: extracted from Compose lambdas. */
internal class ScrollMaxLambda(private val scroll: ScrollState) : () -> Int {
    /**
     * Reads maxValue on each call rather than capturing it once.
     */
    override fun invoke(): Int = scroll.maxValue
}
