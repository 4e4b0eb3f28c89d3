/*
 * Launches MainActivity with the microphone granted, waits for a connected session that holds an
 * avatar, and checks that its WebView loads the asset page served by its own WebViewClient.
 * Messages posted through the DHBridge JavaScript interface must then reach the session: ready
 * sets avatarReady, a tap goes to the server as a touch message, and script errors first reload
 * the page and then appear as a notice.
 */
package com.lorrotra.assistant.avatar

import android.Manifest
import com.lorrotra.assistant.MainActivity
import com.lorrotra.assistant.TestHost
import com.lorrotra.assistant.TestHost.state
import com.lorrotra.assistant.session.AidoSession
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job "Avatar": the call screen's page comes from the app's assets and its bridge reaches the session. */
@RunWith(RobolectricTestRunner::class)
class AvatarTest {
    @After fun tearDown() = TestHost.stop()

    @Test fun pageFromAssetsAndBridgeReachSession() {
        // Runs before the activity is built, so saved settings already point at the server when
        // MainActivity starts.
        TestHost.start()
        shadowOf(TestHost.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        TestHost.until { state.connected && AidoSession.avatar != null }
        val web = AidoSession.avatar!!.webView
        val url = shadowOf(web).lastLoadedUrl
        assertEquals("https://appassets.androidplatform.net/assets/digital_human/index.html", url)
        // Calls the client directly, as the WebView would, to get the body it serves for the page
        // URL; finding the bridge call in it shows the page came from the assets.
        val page = shadowOf(web).webViewClient.shouldInterceptRequest(web, TestHost.request(url))
        assertTrue(page!!.data.reader().readText().contains("DHBridge.postMessage"))

        // The cast lets the test call postMessage exactly as page script would.
        val bridge = shadowOf(web).getJavascriptInterface("DHBridge") as AvatarView.Bridge
        bridge.postMessage("""{"type":"ready"}""")
        TestHost.until { state.avatarReady }
        bridge.postMessage("""{"type":"tap","area":"head"}""")
        assertEquals("head", TestHost.received("touch").getString("area"))
        // the first script error reloads the page once; the next one is shown
        bridge.postMessage("""{"type":"error","message":"DH is not defined"}""")
        // reloadInvocations counts reload calls, so exactly one reload must follow the first
        // error.
        TestHost.until { shadowOf(web).reloadInvocations == 1 }
        // orEmpty lets a null notice pass too.
        assertFalse(state.notice.orEmpty().startsWith("数字人"))
        bridge.postMessage("""{"type":"error","message":"DH is not defined"}""")
        TestHost.until { state.notice == "数字人渲染异常：DH is not defined" }
    }
}
