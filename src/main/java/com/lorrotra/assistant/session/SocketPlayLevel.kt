/*
 * Passes each playback level unchanged to AidoSession.pushPlayLevel.
 */
package com.lorrotra.assistant.session

internal object SocketPlayLevel : (Float) -> Unit {
    override fun invoke(l: Float) = AidoSession.pushPlayLevel(l)
}
