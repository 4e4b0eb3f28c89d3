/*
 * Zero-argument callback that asks the shared session to clear the photo.
 */
package com.lorrotra.assistant.ui

import com.lorrotra.assistant.session.AidoSession

internal object ClearPhotoAction : () -> Unit {
    override fun invoke() { AidoSession.clearPhoto() }
}
