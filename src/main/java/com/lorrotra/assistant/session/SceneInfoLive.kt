/*
 * Delegates to AidoSession's live scene analysis; the result may be null.
 */
package com.lorrotra.assistant.session

private suspend fun sceneInfoLive(): String? = AidoSession.analyzeSceneLive()
