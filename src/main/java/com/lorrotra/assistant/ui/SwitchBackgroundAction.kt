/*
 * Zero-argument callback forwarding each invocation to the session's background switch.
 */
package com.lorrotra.assistant.ui

import com.lorrotra.assistant.session.AidoSession

internal object SwitchBackgroundAction : () -> Unit {
    override fun invoke() { AidoSession.switchBackground() }
}
