/*
 * Forwards a vision explain request to AidoSession and suspends until it returns. The request
 * carries an id, phase, language, frame count and gap in milliseconds.
 */
package com.lorrotra.assistant.session

class VisionExplainRequest {
    suspend operator fun invoke(
        reqId: String,
        phase: String,
        language: String,
        frames: Int,
        gapMs: Long,
    ) {
        AidoSession.requestVisionExplain(reqId, phase, language, frames, gapMs)
    }
}
