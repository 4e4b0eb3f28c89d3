/*
 * Wraps one OkHttp WebSocket to the assistant server. connect installs a listener whose text,
 * open, close and failure events are posted to the main thread through onMain, which counts them
 * in pending. Binary audio is delivered on OkHttp's reader thread only after the pending count
 * drains or a one-second wait ends, which keeps audio behind the text that preceded it. Send
 * methods build JSON through message, which stamps the session id learned from the server's hello.
 * close sets closed under audioLock, which stops further callbacks.
 */
package com.lorrotra.assistant.net

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONArray
import org.json.JSONObject

/**
 * 与助手服务端的 WebSocket：文本帧是 JSON 消息，二进制帧是 Opus 音频（16 kHz 单声道，每帧 60 ms）。
 * 连接带头 Authorization: Bearer <token> 与 Device-Id: <mac>。服务端 hello 里的 session_id
 * 记下后，之后每条 JSON 消息都带回。onAudio 在 OkHttp 的读线程上（解码 + 阻塞写扬声器），
 * 其余回调投递到主线程，音频帧等它之前的文本消息在主线程处理完再交出，保持线上的先后
 * （sentence_start 记下的起始帧在它的音频之前）。close() 之后不再回调。
 */
class XiaozhiSocket(private val client: OkHttpClient, private val listener: Listener) {
    interface Listener {
        fun onOpen()
        fun onText(json: JSONObject)
        fun onAudio(packet: ByteArray)
        fun onClosed(code: Int, reason: String)
        fun onFailure(t: Throwable)
    }

    @Volatile private var ws: WebSocket? = null
    /**
     * Checked by posted callbacks, the text handler and the audio handler; once true, none of them
     * reaches the listener.
     */
    @Volatile private var closed = false
    @Volatile private var sessionId: String? = null
    private val main = Handler(Looper.getMainLooper())
    /** 已投递、主线程尚未处理完的回调数 */
    private val pending = AtomicInteger()
    /**
     * Held around each onAudio call and while setting closed, so close() waits for an audio frame
     * that is already being handled.
     */
    private val audioLock = Any()

    fun connect(url: String, token: String, deviceId: String) {
        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $token")
            .header("Device-Id", deviceId)
            .build()
        ws = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                onMain { listener.onOpen() }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // Text arriving after close() is dropped before parsing.
                if (closed) return
                val json = try { JSONObject(text) } catch (e: Exception) {
                    Log.w(TAG, "drop non-JSON text frame: ${text.take(80)}"); return
                }
                // Only a hello with a non-empty session_id replaces the stored id; other messages
                // leave it unchanged.
                if (json.optString("type") == "hello") json.optString("session_id").ifEmpty { null }?.let { sessionId = it }
                onMain { listener.onText(json) }
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                var waited = 0
                // Polls every 5 ms, up to 200 times, while earlier text callbacks are still
                // queued. This blocks OkHttp's reader thread, so no later frame is read during the
                // wait.
                while (pending.get() > 0 && !closed && waited++ < 200) Thread.sleep(5) // 最多等 1s
                // 与 close() 互斥：关闭后解码器随即释放，不能还有一帧在解码
                synchronized(audioLock) { if (!closed) listener.onAudio(bytes.toByteArray()) }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Replying to the peer's close lets OkHttp finish the handshake and report
                // onClosed.
                webSocket.close(1000, null) // 回应对端的关闭帧
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                onMain { listener.onClosed(code, reason) }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                onMain { listener.onFailure(t) }
            }
        })
    }

    /** 建连后的第一条消息：音频参数与空闲模式（"always" / "timeout"）。 */
    fun sendHello(idleMode: String) {
        // Built without message(), so the hello carries no session_id.
        send(JSONObject().put("type", "hello").put("idle_mode", idleMode).put("audio_params", JSONObject()
            .put("format", "opus").put("sample_rate", 16000).put("channels", 1).put("frame_duration", 60)))
    }

    /** state: "start" / "stop" */
    fun sendListen(state: String) { send(message("listen").put("state", state)) }

    /**
     * Audio goes out as a binary frame without a session id; with no socket the frame is silently
     * dropped.
     */
    fun sendAudio(frame: ByteArray) { ws?.send(frame.toByteString()) }

    fun sendAbort() { send(message("abort")) }

    fun sendPong() { send(message("pong")) }

    /** MCP（JSON-RPC）回复原样放进 payload。 */
    fun sendMcp(payload: JSONObject) { send(message("mcp").put("payload", payload)) }

    fun sendTouch(area: String) { send(message("touch").put("area", area)) }

    fun sendRoleSelect(role: String, defaultName: String) {
        send(message("role_select").put("role", role).put("default_name", defaultName))
    }

    fun sendAlarmAck(ids: List<String>) { send(message("alarm_ack").put("ids", JSONArray(ids))) }

    fun sendAlarmSyncReq() { send(message("alarm_sync_req")) }

    fun sendFrameDiag(b64: String) { send(message("frame_diag").put("image", b64)) }

    /** 一张 JPEG（base64）的视觉请求；mode "ask" 为提问，"explain" 为讲解帧（可带变化区域、流式回复）。 */
    fun sendVisionQuery(
        id: String, question: String, b64: String, mode: String = "ask", phase: String = "",
        language: String = "zh", region: JSONObject? = null, stream: Boolean = false,
    ): Boolean = send(message("vision_query").put("id", id).put("question", question).put("image", b64)
        .put("mode", mode).put("phase", phase).put("language", language).put("region", region).put("stream", stream))

    /** cmd: "start" / "stop"；服务端以 vision_explain_ack 确认。 */
    fun sendVisionExplain(cmd: String, language: String = "zh"): Boolean =
        send(message("vision_explain").put("cmd", cmd).put("language", language))

    /** 一段动作短片：多张 JPEG（base64）一次送出。 */
    fun sendVisionMotion(id: String, frames: List<String>, language: String): Boolean =
        send(message("vision_motion").put("id", id).put("frames", JSONArray(frames)).put("language", language))

    /** 主动关闭；之后不再回调监听者。 */
    fun close() {
        synchronized(audioLock) { closed = true }
        // After closed is set, onClosed and onFailure may still be posted, but onMain suppresses
        // them.
        ws?.close(1000, "bye")
        ws = null
    }

    /** 投递到主线程；投递时已 close() 的连接不再回调。 */
    private fun onMain(block: () -> Unit) {
        // The count goes up before posting, so the audio thread sees the callback as pending
        // straight away.
        pending.incrementAndGet()
        main.post {
            // finally decrements even when the block throws or is skipped because of closed, so
            // the count cannot get stuck above zero.
            try { if (!closed) block() } finally { pending.decrementAndGet() }
        }
    }

    /**
     * While sessionId is null, put removes the key, so messages sent before the hello have no
     * session_id.
     */
    private fun message(type: String): JSONObject = JSONObject().put("type", type).put("session_id", sessionId)

    /** 入队成功返回 true；未连接或已关闭返回 false。 */
    private fun send(json: JSONObject): Boolean = ws?.send(json.toString()) ?: false

    private companion object {
        const val TAG = "XiaozhiSocket"
    }
}
