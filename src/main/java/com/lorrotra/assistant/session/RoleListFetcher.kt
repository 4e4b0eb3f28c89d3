/*
 * Blocks on an HTTP call that asks for the roles of the configured device MAC. Entries lacking a
 * role are dropped. A failure of any kind yields an empty list.
 */
package com.lorrotra.assistant.session

import android.util.Log
import okhttp3.Request
import org.json.JSONObject

object RoleListFetcher {
    operator fun invoke(): List<AidoSession.RoleItem> = runCatching {
        val url = "https://www.vendor.example/mcp/role/list?mac=${AidoSession.settings.deviceMac}"
        AidoSession.client.newCall(Request.Builder().url(url).build()).execute().use {
            val body = it.body?.string().orEmpty()
            // The body is read before the status check, and a non-success status returns an empty
            // list.
            if (!it.isSuccessful) return emptyList()
            // A missing or non-array roles field also returns empty.
            val arr = JSONObject(body).optJSONArray("roles") ?: return emptyList()
            (0 until arr.length()).mapNotNull { i ->
                arr.optJSONObject(i)?.let { o -> AidoSession.RoleItem(o.optString("role", ""), o.optString("defaultName", "")) }
            }.filter { r -> r.role.isNotEmpty() }
        }
    }.getOrElse { e ->
        Log.w("AidoSession", "fetch roles failed", e)
        // Exceptions are logged and swallowed, so callers see only an empty list.
        emptyList()
    }
}
