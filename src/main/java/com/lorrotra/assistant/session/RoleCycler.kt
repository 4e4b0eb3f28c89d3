/*
 * Moves to the next role, loading the list only when it is empty. It then sends the selection over
 * the socket and posts a notice.
 */
package com.lorrotra.assistant.session

object RoleCycler {
    suspend operator fun invoke() {
        if (AidoSession.roles.isEmpty()) AidoSession.roles = AidoSession.fetchRoles()
        // A second check covers a fetch that failed or returned nothing.
        if (AidoSession.roles.isEmpty()) {
            AidoSession.notify("没拿到角色列表，检查网络后重试")
            return
        }
        // Wraps around, so with 3 roles an index of 2 becomes 0.
        AidoSession.roleIndex = (AidoSession.roleIndex + 1) % AidoSession.roles.size
        val role = AidoSession.roles[AidoSession.roleIndex]
        AidoSession.socket?.sendRoleSelect(role.role, role.defaultName)
        AidoSession.notify("角色已切换：${role.role}")
    }
}
