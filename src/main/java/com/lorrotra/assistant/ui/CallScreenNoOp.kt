package com.lorrotra.assistant.ui

/** Interop: extracted from Compose lambdas. */
internal object CallScreenNoOp : () -> Unit {
    /**
     * Invoking it has no effect; every use shares this one instance.
     */
    override fun invoke() {}
}
