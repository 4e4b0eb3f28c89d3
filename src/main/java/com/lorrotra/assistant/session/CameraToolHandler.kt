/*
 * Passes a camera tool action to AidoSession and returns its string result.
 */
package com.lorrotra.assistant.session

object CameraToolHandler {
    operator fun invoke(action: String): String = AidoSession.handleCameraTool(action)
}
