/*
 * Suspends until AidoSession returns live scene information as a string.
 */
package com.lorrotra.assistant.session

object SceneInfoFetcher {
    suspend operator fun invoke(): String = AidoSession.sceneInfoLive()
}
