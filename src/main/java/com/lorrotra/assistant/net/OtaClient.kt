/*
 * Performs one blocking HTTP POST that reports the device's mac and version and returns either a
 * WebSocket address with its token or an activation code. The companion builds the OkHttpClient
 * with fixed timeouts and a ping interval that applies to WebSockets opened through it.
 */
package com.lorrotra.assistant.net

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * OTA 检查：把设备身份 POST 给设置里的 OTA 地址，拿回 WebSocket 地址与令牌；
 * 服务端未绑定的设备拿回激活码。
 *
 * 请求：POST url，头 Device-Id: <mac>，体 {"mac":"…","version":"…"}
 * 应答：{"websocket_url":"ws://…","token":"…"} 或 {"activation_code":"123456"}
 */
class OtaClient(private val client: OkHttpClient) {
    data class Result(val websocketUrl: String, val token: String, val activationCode: String?)

    /** 阻塞调用（调用方在协程里）；HTTP 非 2xx 或网络错误时抛出。 */
    fun fetch(url: String, mac: String, version: String): Result {
        val body = JSONObject().put("mac", mac).put("version", version).toString()
        val request = Request.Builder()
            .url(url)
            .header("Device-Id", mac)
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()
        client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) throw IOException("OTA HTTP ${response.code}")
            // A body that is not JSON throws JSONException, not IOException.
            val json = JSONObject(text)
            // optString yields an empty string for a missing key, so both missing and empty codes
            // become null.
            val code = json.optString("activation_code").ifEmpty { null }
            if (code == null && json.optString("websocket_url").isEmpty()) throw IOException("OTA 应答缺少 websocket_url")
            // With an activation code present, the URL and token may be empty strings.
            return Result(json.optString("websocket_url"), json.optString("token"), code)
        }
    }

    companion object {
        /** 应用唯一的 OkHttpClient：连接 10s、读写 20s，WebSocket 每 20s 发一次 ping。 */
        fun defaultClient(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .pingInterval(20, TimeUnit.SECONDS)
            .build()
    }
}
