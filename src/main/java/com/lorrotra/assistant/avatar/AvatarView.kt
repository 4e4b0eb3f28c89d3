/*
 * Hosts a digital-human page in a WebView, serving it from the APK assets through
 * WebViewAssetLoader and talking to it in both directions. Kotlin setters reach the page as
 * JavaScript strings posted to the UI thread, each guarded by window.DH so that calls made before
 * the page script defines DH do nothing. The page answers through the DHBridge interface, and its
 * ready, tap and error messages are moved onto the UI thread before they reach the Listener.
 * Main-frame load failures and page error messages share one reload retry before onError fires,
 * and a timed fallback reports ready if the page never does.
 */
package com.lorrotra.assistant.avatar

import android.content.Context
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewAssetLoader
import org.json.JSONObject
import java.util.Locale
import kotlin.math.abs

/**
 * 数字人 WebView 封装：
 *  - 资源从 APK assets/digital_human/ 经 WebViewAssetLoader 提供在 https://appassets.androidplatform.net/ 下；
 *  - 通过 addJavascriptInterface 注入 DHBridge。
 */
class AvatarView(val context: Context) {
    companion object {
        private const val TAG = "AidoAvatar"
        /**
         * load() appends digital_human/index.html, so the page sits under the "/assets/" path that
         * the loader maps to the APK assets folder.
         */
        private const val ASSET_BASE = "https://appassets.androidplatform.net/assets/"
    }

    interface Listener {
        fun onReady()
        fun onTap(area: String)
        fun onError(message: String)
    }

    var listener: Listener? = null

    private val assetLoader: WebViewAssetLoader = WebViewAssetLoader.Builder()
        .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(context))
        .build()

    val webView: WebView = WebView(context).apply {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.allowFileAccess = false
        settings.allowContentAccess = false
        settings.blockNetworkLoads = false
        settings.mediaPlaybackRequiresUserGesture = false
        WebView.setWebContentsDebuggingEnabled(true)

        webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                // The loader answers only "/assets/" requests on its default https domain and
                // returns null for anything else, which leaves WebView to fetch those normally.
                return assetLoader.shouldInterceptRequest(request.url)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                Log.i(TAG, "avatar page loaded: $url")
                // 兜底：1.5 秒内未收到 JS 的 ready，也按就绪处理
                if (!readySeen) {
                    postDelayed({
                        // readySeen is checked again after the 1500 ms delay, so a bridge "ready"
                        // that arrives in between stops this fallback from reporting.
                        if (!readySeen) {
                            Log.w(TAG, "ready not reported by js, treat as ready")
                            readySeen = true
                            listener?.onReady()
                        }
                    }, 1500)
                }
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                val url = request?.url?.toString() ?: ""
                val mainFrame = request?.isForMainFrame == true
                Log.e(TAG, "web resource error(main=$mainFrame): $url -> ${error?.description}")
                // Subresource failures are only logged, and only a main-frame failure counts
                // toward the single reload.
                if (!mainFrame) return
                recoverOrReport("页面加载失败：$url")
            }
        }

        webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(msg: ConsoleMessage?): Boolean {
                Log.d(TAG, "js console: ${msg?.message()} @${msg?.lineNumber()}")
                return true
            }
        }

        addJavascriptInterface(Bridge(), "DHBridge")
    }

    /** 已收到 ready（决定页面加载兜底是否生效） */
    @Volatile private var readySeen = false

    /** 错误恢复：只 reload 一次，再失败才上报 */
    private var retried = false

    /**
     * retried is only ever set to true, so the first failure from either source triggers one
     * reload and every later failure goes to onError.
     */
    private fun recoverOrReport(message: String) {
        if (!retried) {
            retried = true
            Log.w(TAG, "avatar load failed, reload once: $message")
            webView.reload()
        } else {
            Log.e(TAG, "avatar load failed twice: $message")
            listener?.onError(message)
        }
    }

    inner class Bridge {
        @JavascriptInterface
        fun postMessage(json: String) {
            // Malformed JSON is dropped, and a missing "type" yields an empty string that falls
            // through to the logging branch.
            val msg = try { JSONObject(json) } catch (e: Throwable) { return }
            when (msg.optString("type")) {
                "ready" -> {
                    readySeen = true
                    webView.post { listener?.onReady() }
                }
                "tap" -> webView.post { listener?.onTap(msg.optString("area", "body")) }
                "error" -> {
                    val message = msg.optString("message", "avatar_error")
                    webView.post { recoverOrReport(message) }
                }
                else -> Log.d(TAG, "bridge msg: ${json.take(120)}")
            }
        }
    }

    fun load() {
        webView.loadUrl("${ASSET_BASE}digital_human/index.html")
    }

    // 推送节流：嘴型变化 ~120ms 一次
    private var lastTalking = false
    private var lastVolume = 0f
    private var lastTalkAt = 0L

    fun setTalking(on: Boolean, volume: Float) {
        val now = System.currentTimeMillis()
        val v = volume.coerceIn(0f, 1f)
        // 状态没变且音量变化很小 → 跳过（省 JS 调用）
        if (on == lastTalking && abs(v - lastVolume) < 0.02f) return
        // For example, after (true, 0.50) is pushed at t=1000, a call with (true, 0.51) fails the
        // volume check and (true, 0.60) at t=1050 fails the 120 ms check. (false, 0.60) at t=1050
        // is sent at once, because a change of state bypasses both checks.
        if (now - lastTalkAt < 120 && on == lastTalking) return
        lastTalkAt = now
        lastTalking = on
        lastVolume = v
        // 固定 Locale.US，保证 JS 收到的是点号小数
        js("window.DH && window.DH.setTalking($on, ${"%.3f".format(Locale.US, v)})")
    }

    // 同一情绪 600ms 内不重复推送
    private var lastEmotion = ""
    private var lastEmotionAt = 0L

    fun setEmotion(name: String) {
        if (name.isEmpty()) return
        val now = System.currentTimeMillis()
        // A different emotion is pushed at once, while the same one is sent again only after 600
        // ms.
        if (name == lastEmotion && (now - lastEmotionAt) < 600) return
        lastEmotion = name
        lastEmotionAt = now
        // JSONObject.quote turns the name into one quoted, escaped JS string literal.
        js("window.DH && window.DH.setEmotion(${JSONObject.quote(name)})")
    }

    fun setModel(key: String) {
        js("window.DH && window.DH.setModel(${JSONObject.quote(key)})")
    }

    fun setBackground(index: Int) {
        // These calls also check that the method exists on window.DH, so a page without it ignores
        // the call.
        js("window.DH && window.DH.setBackground && window.DH.setBackground($index)")
    }

    /** 设置头部姿态：yaw/pitch/roll，seconds 过渡时长 */
    fun setPose(yaw: Int, pitch: Int, roll: Int, seconds: Int) {
        js("window.DH && window.DH.setPose && window.DH.setPose($yaw, $pitch, $roll, $seconds)")
    }

    fun setZoom(zoom: Float) {
        js("window.DH && window.DH.setZoom && window.DH.setZoom($zoom)")
    }

    fun setEyes(closed: Boolean, seconds: Int) {
        js("window.DH && window.DH.setEyes && window.DH.setEyes($closed, $seconds)")
    }

    fun reset() {
        js("window.DH && window.DH.reset && window.DH.reset()")
    }

    /** 触发模型动作 */
    fun playMotion(name: String) {
        js("window.DH && window.DH.playMotion(${JSONObject.quote(name)})")
    }

    fun destroy() {
        try {
            webView.removeJavascriptInterface("DHBridge")
            webView.destroy()
        } catch (e: Throwable) {
            Log.w(TAG, "destroy failed", e)
        }
    }

    private fun js(code: String) {
        // evaluateJavascript has to run on the UI thread, and posting keeps the calls in order
        // through webView's one message queue.
        webView.post { webView.evaluateJavascript(code, null) }
    }
}
