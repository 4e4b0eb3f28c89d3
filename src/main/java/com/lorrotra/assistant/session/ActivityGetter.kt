/*
 * Returns the activity behind AidoSession.activityRef, or null when either one is absent.
 */
package com.lorrotra.assistant.session

import android.app.Activity

object ActivityGetter {
    operator fun invoke(): Activity? = AidoSession.activityRef?.get()
}
