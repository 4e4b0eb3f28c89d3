/*
 * Zero-argument callback that does nothing, for slots needing a handler.
 */
package com.lorrotra.assistant.ui

internal object CallScreenNoOp : () -> Unit {
    override fun invoke() {}
}
