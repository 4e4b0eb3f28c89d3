/*
 * Sends each microphone packet to the current socket, and drops it while the session is muted.
 */
package com.lorrotra.assistant.session

/** 麦克风音频：未静音时发送到 WebSocket */
internal object SocketAudioSink : (ByteArray) -> Unit {
    override fun invoke(p: ByteArray) { if (!AidoSession._state.value.muted) AidoSession.socket?.sendAudio(p) }
}
