package com.lorrotra.assistant.ui

import com.lorrotra.assistant.session.AidoSession

/** Interop: extracted from Compose lambdas. */
internal object VoiceNoteStub : () -> Unit {
    /**
     * Only posts a notice through AidoSession.notify; nothing else runs here.
     */
    override fun invoke() { AidoSession.notify("语音笔记功能开发中...") }
}
