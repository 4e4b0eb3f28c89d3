/*
 * Zero-argument callback forwarding each invocation to the session's role cycling.
 */
package com.lorrotra.assistant.ui

import com.lorrotra.assistant.session.AidoSession

internal object CycleRoleAction : () -> Unit {
    override fun invoke() { AidoSession.cycleRole() }
}
