/*
 * Zero-argument callback that passes a fixed voice-note message to the session's notify.
 */
package com.lorrotra.assistant.ui

import com.lorrotra.assistant.session.AidoSession

internal object VoiceNoteStub : () -> Unit {
    override fun invoke() { AidoSession.notify("语音笔记功能开发中...") }
}
