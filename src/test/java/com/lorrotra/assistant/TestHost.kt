package com.lorrotra.assistant

import android.app.Application
import android.net.Uri
import android.webkit.WebResourceRequest
import android.os.Looper
import com.lorrotra.assistant.session.AidoSession
import com.lorrotra.assistant.settings.AidoSettings
import com.lorrotra.assistant.settings.SettingsStore
import com.lorrotra.assistant.standin.AssistantServerStandIn
import java.time.Duration
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/** Shared test helper: runs the app's session against the assistant-server stand-in on loopback. */
object TestHost {
    const val MAC = "02:aa:bb:cc:dd:01"
    lateinit var server: AssistantServerStandIn
        private set
    val app: Application get() = RuntimeEnvironment.getApplication()
    val state: AidoSession.UiState get() = AidoSession.state.value

    /** Starts the stand-in on [port] (0 = any) and saves settings pointing OTA URL + [mac] at it (wake word off unless [edit] says so). */
    fun start(port: Int = 0, mac: String = MAC, roleList: Boolean = false, edit: (AidoSettings) -> AidoSettings = { it }): AssistantServerStandIn {
        server = AssistantServerStandIn().start(port, roleList)
        SettingsStore.save(app, edit(SettingsStore.load(app).copy(otaUrl = server.otaUrl, deviceMac = mac, wakeWord = false)))
        mic()
        return server
    }

    /** Connects the session as the call button does and waits for "已连接". */
    fun connect() {
        AidoSession.connect(app)
        until { state.connected }
    }

    /** Microphone input: [pcm] (16 kHz mono) at real-time pace, then silence. */
    fun mic(pcm: ShortArray = ShortArray(0)) {
        var pos = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(buf: ShortArray, off: Int, len: Int, blocking: Boolean): Int {
                Thread.sleep(len / 16L)
                for (i in 0 until len) buf[off + i] = if (pos < pcm.size) pcm[pos++] else 0
                return len
            }
        })
    }

    /** Pumps the main looper until [cond] holds; fails after about [ms] of real time. */
    fun until(ms: Long = 10_000, cond: () -> Boolean) {
        repeat((ms / 10).toInt()) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(10)
        }
        throw AssertionError("not reached in $ms ms; state=$state")
    }

    /** Advances the main looper's clock by [ms], running the delays that fall due (e.g. reconnect back-off). */
    fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Waits for the first message of [type] (matching [match]) the stand-in received from the app. */
    fun received(type: String, match: (JSONObject) -> Boolean = { true }): JSONObject {
        until { server.find(type, match) != null }
        return server.find(type, match)!!
    }

    /** Pushes [json] to the connected app (read the effect with [until] / [received]). */
    fun push(json: JSONObject) = check(server.push(json)) { "no app connected" }

    /** The server calls the app's MCP tool [name] with [args] as request [id] (the reply: [received] "mcp"). */
    fun pushToolCall(id: Int, name: String, args: JSONObject = JSONObject()) = push(JSONObject().put("type", "mcp").put("payload",
        JSONObject().put("jsonrpc", "2.0").put("id", id).put("method", "tools/call").put("params", JSONObject().put("name", name).put("arguments", args))))

    /** A WebView GET request for [url], as the avatar page's loads reach the app's WebViewClient. */
    fun request(url: String, main: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = main
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** Teardown: hangs up the session, stops the stand-in, clears the microphone. */
    fun stop() {
        AidoSession.disconnect()
        if (::server.isInitialized) server.stop()
        ShadowAudioRecord.clearSource()
    }
}
