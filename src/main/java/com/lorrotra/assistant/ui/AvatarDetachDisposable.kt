/*
 * Compose effect cleanup that detaches the avatar from the shared session on dispose.
 */
package com.lorrotra.assistant.ui

import androidx.compose.runtime.DisposableEffectResult
import com.lorrotra.assistant.session.AidoSession

class AvatarDetachDisposable : DisposableEffectResult {
    override fun dispose() {
        AidoSession.detachAvatar()
    }
}
