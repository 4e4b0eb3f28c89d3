/*
 * Hands an MCP payload to AidoSession.mcp and sends any reply back over the socket.
 */
package com.lorrotra.assistant.session

import org.json.JSONObject

class McpForwarder {
    suspend operator fun invoke(payload: JSONObject) {
        // With no handler or a null reply, nothing is sent.
        val reply = AidoSession.mcp?.handle(payload) ?: return
        AidoSession.socket?.sendMcp(reply)
    }
}
