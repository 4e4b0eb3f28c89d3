/*
 * Suspends while AidoSession takes a photo and analyzes it for the task, then returns the result
 * text.
 */
package com.lorrotra.assistant.session

object PhotoAnalyzer {
    suspend operator fun invoke(task: String): String = AidoSession.takePhotoAndAnalyze(task)
}
