/*
 * STAND-IN for the assistant server (an LLM voice service that can't be had here). It runs on this
 * machine only (loopback), on okhttp3 mockwebserver, and answers from what it receives, nothing
 * canned: the OTA check (WebSocket URL + token per MAC, or an activation code for a MAC it is told
 * is unbound), the WebSocket session (hello, utterances found by the energy of the app's own Opus
 * frames, echoed back as speech, JPEG descriptions for vision/explain, roles, alarms, MCP
 * initialize + tools/list, pings) and the role list at https://www.vendor.example/mcp/role/list
 * (port 443 of 127.0.0.1; runs map the host name with -Djdk.net.hosts.file=stubs/server/hosts and
 * trust stubs/server/standin-trust.p12). Every message from the app is logged and kept in
 * [received]; [push] sends any JSON message to the connected app.
 */
package com.lorrotra.assistant.standin

import com.lorrotra.assistant.voice.OpusCodec
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.security.KeyStore
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.math.abs
import kotlin.math.sqrt
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONArray
import org.json.JSONObject

class AssistantServerStandIn {
    private val http = MockWebServer()
    private var https: MockWebServer? = null
    private val tokens = mutableMapOf<String, String>()
    private val speech = Executors.newSingleThreadScheduledExecutor()

    /** MACs the server treats as not bound: their OTA check gets an activation code. */
    val unbound: MutableSet<String> = mutableSetOf()
    /** The alarm table sent on alarm_sync_req (objects with id, time, label, repeat). */
    val alarms: MutableList<JSONObject> = CopyOnWriteArrayList()
    /** The roles served at /mcp/role/list: pairs of role and default name. */
    val roles: MutableList<Pair<String, String>> = CopyOnWriteArrayList(listOf("小助手" to "助手", "讲故事" to "故事大王", "英语老师" to "Lily"))
    /** Every JSON message the app sent, in order. */
    val received: MutableList<JSONObject> = CopyOnWriteArrayList()
    /** Opus frames received from the app. */
    val audioFrames = AtomicInteger()
    @Volatile var current: Connection? = null
        private set

    val port: Int get() = http.port
    val otaUrl: String get() = "http://127.0.0.1:$port/ota/"

    /** Starts on 127.0.0.1:[port] (0 = any); [roleList] also serves the role list over https on port 443. */
    fun start(port: Int = 0, roleList: Boolean = false): AssistantServerStandIn {
        http.dispatcher = Router()
        // A fixed port makes mockwebserver set SO_REUSEADDR, so a restart can take the same port again.
        val loopback = InetAddress.getByName("127.0.0.1")
        http.start(loopback, if (port != 0) port else ServerSocket(0, 1, loopback).use { it.localPort })
        if (roleList) https = MockWebServer().apply {
            dispatcher = Router()
            useHttps(sslContext().socketFactory, false)
            start(loopback, 443)
        }
        speech.scheduleWithFixedDelay({ current?.send(JSONObject().put("type", "ping")) }, 30, 30, TimeUnit.SECONDS)
        log("listening on $otaUrl" + if (roleList) " and https://www.vendor.example:443" else "")
        return this
    }

    fun stop() {
        current?.ws?.close(1001, "stand-in stopping")
        speech.shutdownNow()
        https?.shutdown()
        http.shutdown()
    }

    /** The activation code an unbound [mac] gets (six digits derived from it). */
    fun activationCode(mac: String): String = "%06d".format(abs(mac.lowercase().hashCode()) % 1_000_000)

    /** Sends [json] to the connected app; false when no app is connected. */
    fun push(json: JSONObject): Boolean = current?.send(json) ?: false

    /** First received message of [type] matching [match], or null. */
    fun find(type: String, match: (JSONObject) -> Boolean = { true }): JSONObject? =
        received.firstOrNull { it.optString("type") == type && match(it) }

    private fun json(code: Int, body: JSONObject) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json").setBody(body.toString())

    private inner class Router : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            val url = request.requestUrl ?: return json(400, JSONObject().put("error", "bad request"))
            log("${request.method} ${url.encodedPath} Device-Id=${request.getHeader("Device-Id")}")
            return when {
                url.encodedPath == "/mcp/role/list" -> {
                    if (url.queryParameter("mac").isNullOrEmpty()) return json(400, JSONObject().put("error", "mac missing"))
                    json(200, JSONObject().put("roles", JSONArray(roles.map { JSONObject().put("role", it.first).put("defaultName", it.second) })))
                }
                url.encodedPath.startsWith("/ota") && request.method == "POST" -> ota(request)
                url.encodedPath.startsWith("/ws") -> {
                    val mac = request.getHeader("Device-Id").orEmpty()
                    val token = synchronized(tokens) { tokens[mac] }
                    if (token == null || request.getHeader("Authorization") != "Bearer $token") {
                        json(401, JSONObject().put("error", "unknown device or token"))
                    } else {
                        MockResponse().withWebSocketUpgrade(Connection(mac))
                    }
                }
                else -> json(404, JSONObject().put("error", "no such path"))
            }
        }

        private fun ota(request: RecordedRequest): MockResponse {
            val body = runCatching { JSONObject(request.body.readUtf8()) }.getOrElse { JSONObject() }
            val mac = body.optString("mac").ifEmpty { request.getHeader("Device-Id").orEmpty() }
            if (mac.isEmpty()) return json(400, JSONObject().put("error", "device id missing"))
            if (mac in unbound) {
                return json(200, JSONObject().put("activation_code", activationCode(mac)).put("message", "设备 $mac 未绑定"))
            }
            val token = synchronized(tokens) { tokens.getOrPut(mac) { UUID.randomUUID().toString() } }
            return json(200, JSONObject().put("websocket_url", "ws://127.0.0.1:$port/ws/").put("token", token))
        }
    }

    /** One app connection: its session, listening state and the utterance being gathered. */
    inner class Connection(val mac: String) : WebSocketListener() {
        @Volatile var ws: WebSocket? = null
        val sessionId = "s-" + UUID.randomUUID().toString().take(8)
        private var codec: OpusCodec? = null
        @Volatile private var listening = false
        private val utterance = mutableListOf<ByteArray>()
        private var quiet = 0
        @Volatile private var aborted = false

        fun send(json: JSONObject): Boolean = ws?.send(json.put("session_id", sessionId).toString()) ?: false

        override fun onOpen(webSocket: WebSocket, response: Response) {
            ws = webSocket
            current = this
            codec = OpusCodec().also { it.open() }
            log("ws open: $mac")
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val msg = JSONObject(text)
            received.add(msg)
            log("← " + text.take(300))
            when (msg.optString("type")) {
                "hello" -> {
                    val audio = msg.optJSONObject("audio_params") ?: JSONObject()
                    send(JSONObject().put("type", "hello").put("audio_params", audio))
                    send(mcp(1, "initialize", JSONObject().put("protocolVersion", "2024-11-05")
                        .put("capabilities", JSONObject()).put("clientInfo", JSONObject().put("name", "assistant-standin"))))
                    send(mcp(2, "tools/list", JSONObject()))
                }
                "listen" -> listening = msg.optString("state") == "start"
                "abort" -> aborted = true
                "vision_query" -> vision(msg)
                "vision_motion" -> motion(msg)
                "vision_explain" -> send(JSONObject().put("type", "vision_explain_ack")
                    .put("active", msg.optString("cmd") == "start").put("language", msg.optString("language", "zh")))
                "role_select" -> {
                    val role = msg.optString("role")
                    send(if (roles.any { it.first == role }) JSONObject().put("type", "role_applied").put("role", role)
                        else JSONObject().put("type", "role_applied").put("error", "unknown role $role"))
                }
                "alarm_sync_req" -> send(JSONObject().put("type", "alarm_sync").put("alarms", JSONArray(alarms)))
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            audioFrames.incrementAndGet()
            if (!listening) return
            val pcm = codec?.decode(bytes.toByteArray(), bytes.size) ?: return
            val voiced = rms(pcm) >= VOICED_RMS
            if (voiced) {
                utterance.add(bytes.toByteArray()); quiet = 0
            } else if (utterance.isNotEmpty() && ++quiet >= END_QUIET_FRAMES) {
                val frames = utterance.toList()
                utterance.clear(); quiet = 0
                speech.execute { answer(frames) }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone("closed $code $reason")

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone("failure $t")

        private fun gone(why: String) {
            log("ws $why: $mac")
            if (current === this) current = null
            codec?.close(); codec = null
        }

        /** One utterance: stt saying what was heard, then its own frames back as speech, paced at 60 ms. */
        private fun answer(frames: List<ByteArray>) {
            val seconds = "%.1f".format(frames.size * 0.06)
            log("utterance: ${frames.size} voiced frames of ${audioFrames.get()} received, echoing")
            send(JSONObject().put("type", "stt").put("text", "收到 $seconds 秒语音（${frames.size} 帧）"))
            aborted = false
            send(JSONObject().put("type", "tts").put("state", "start"))
            send(JSONObject().put("type", "tts").put("state", "sentence_start").put("text", "你说了 $seconds 秒，我原样放给你听。"))
            for (f in frames) {
                if (aborted || ws?.send(f.toByteString()) != true) break
                Thread.sleep(60)
            }
            send(JSONObject().put("type", "tts").put("state", "stop"))
        }

        private fun vision(msg: JSONObject) {
            val id = msg.optString("id")
            val mode = msg.optString("mode", "ask")
            val text = describe(msg.optString("image"))
            if (text == null) {
                send(JSONObject().put("type", "vision_result").put("id", id).put("success", false).put("error", "无法解码图片"))
                return
            }
            val region = msg.optJSONObject("region")
            val lead = when {
                mode != "explain" -> ""
                region == null -> "首帧（${msg.optString("phase")}）："
                else -> "画面${where(region)}有变化（约 ${(region.optDouble("ratio") * 100).toInt()}%）："
            }
            reply(msg, id, mode, if (msg.optBoolean("stream")) listOf(lead, "$text。") else listOf("$lead$text。"))
        }

        private fun motion(msg: JSONObject) {
            val frames = msg.optJSONArray("frames") ?: JSONArray()
            val texts = (0 until frames.length()).mapNotNull { describe(frames.optString(it)) }
            reply(msg, msg.optString("id"), "explain", listOf("动作片段 ${frames.length()} 帧：", "首帧 ${texts.firstOrNull()}；末帧 ${texts.lastOrNull()}。"))
        }

        /** Streams [parts] as vision_stream deltas when asked, then closes with vision_result. */
        private fun reply(msg: JSONObject, id: String, mode: String, parts: List<String>) {
            val language = msg.optString("language", "zh")
            val stream = msg.optBoolean("stream") || msg.optString("type") == "vision_motion"
            if (stream) {
                parts.filter { it.isNotEmpty() }.forEach { send(JSONObject().put("type", "vision_stream").put("id", id).put("delta", it).put("language", language)) }
                send(JSONObject().put("type", "vision_stream").put("id", id).put("done", true).put("has_change", true))
            }
            send(JSONObject().put("type", "vision_result").put("id", id).put("success", true).put("mode", mode)
                .put("has_change", true).put("language", language).put("text", parts.joinToString("")))
        }
    }

    private fun mcp(id: Int, method: String, params: JSONObject) = JSONObject().put("type", "mcp")
        .put("payload", JSONObject().put("jsonrpc", "2.0").put("id", id).put("method", method).put("params", params))

    private fun sslContext(): SSLContext {
        val keys = KeyStore.getInstance("PKCS12")
        File(STUB_DIR, "standin-server.p12").inputStream().use { keys.load(it, PASSWORD) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASSWORD) }
        return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
    }

    companion object {
        /** A decoded 60 ms frame at or above this RMS (of full scale) counts as voiced. */
        const val VOICED_RMS = 0.02
        /** Quiet frames after voiced ones that close an utterance (300 ms). */
        const val END_QUIET_FRAMES = 5
        private val STUB_DIR = System.getProperty("standin.dir", "stubs/server")
        private val PASSWORD = "standin".toCharArray()

        fun log(line: String) = println("[assistant stand-in] $line")

        fun rms(pcm: ShortArray): Double =
            if (pcm.isEmpty()) 0.0 else sqrt(pcm.sumOf { it.toDouble() * it } / pcm.size) / 32768.0

        /** Where a normalised change box sits: 左上 … 中央 … 右下. */
        fun where(r: JSONObject): String {
            val cx = r.optDouble("x") + r.optDouble("w") / 2
            val cy = r.optDouble("y") + r.optDouble("h") / 2
            val at = (if (cx < 1 / 3.0) "左" else if (cx > 2 / 3.0) "右" else "中") +
                (if (cy < 1 / 3.0) "上" else if (cy > 2 / 3.0) "下" else "中")
            return if (at == "中中") "中央" else at
        }

        /** Size, mean brightness and main colour of a base64 JPEG, or null when it does not decode. */
        fun describe(b64: String): String? {
            val img = runCatching { javax.imageio.ImageIO.read(Base64.getDecoder().decode(b64).inputStream()) }.getOrNull() ?: return null
            val counts = mutableMapOf<String, Int>()
            var luma = 0.0
            var n = 0
            val step = maxOf(1, minOf(img.width, img.height) / 64)
            for (y in 0 until img.height step step) for (x in 0 until img.width step step) {
                val p = img.getRGB(x, y)
                val r = p shr 16 and 255; val g = p shr 8 and 255; val b = p and 255
                luma += 0.299 * r + 0.587 * g + 0.114 * b; n++
                counts.merge(colourName(r, g, b), 1, Int::plus)
            }
            val main = counts.maxByOrNull { it.value }?.key
            return "图像 ${img.width}×${img.height}，平均亮度 ${(luma / n / 2.55).toInt()}%，主色 $main"
        }

        private fun colourName(r: Int, g: Int, b: Int): String {
            val max = maxOf(r, g, b); val min = minOf(r, g, b)
            if (max - min < 40) return if (max > 200) "白色" else if (max < 60) "黑色" else "灰色"
            val hue = java.awt.Color.RGBtoHSB(r, g, b, null)[0] * 360
            return when {
                hue < 20 || hue >= 330 -> "红色"; hue < 45 -> "橙色"; hue < 70 -> "黄色"; hue < 160 -> "绿色"
                hue < 200 -> "青色"; hue < 260 -> "蓝色"; else -> "紫色"
            }
        }
    }
}
