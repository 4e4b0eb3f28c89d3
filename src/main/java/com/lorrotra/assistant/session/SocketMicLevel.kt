/*
 * Passes each socket-side microphone level unchanged to AidoSession.pushMicLevel.
 */
package com.lorrotra.assistant.session

internal object SocketMicLevel : (Float) -> Unit {
    override fun invoke(l: Float) = AidoSession.pushMicLevel(l)
}
