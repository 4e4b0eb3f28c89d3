/*
 * Zero-argument callback forwarding each invocation to the session's avatar model switch.
 */
package com.lorrotra.assistant.ui

import com.lorrotra.assistant.session.AidoSession

internal object SwitchAvatarModelAction : () -> Unit {
    override fun invoke() { AidoSession.switchAvatarModel() }
}
