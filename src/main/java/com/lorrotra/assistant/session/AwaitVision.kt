/*
 * Suspends until the given deferred completes, then returns its string result.
 */
package com.lorrotra.assistant.session

import kotlinx.coroutines.CompletableDeferred

private suspend fun awaitVision(waiter: CompletableDeferred<String>): String = waiter.await()
