/*
 * Attaches an AvatarView's WebView to a bare Activity and checks, without any session, how it
 * throttles script pushes and recovers from page-load errors. last() idles the main looper so
 * queued script evaluations run, then returns only the newest script, so each assertion sees just
 * the most recent push.
 */
package com.lorrotra.assistant.avatar

import android.app.Activity
import android.os.Looper
import com.lorrotra.assistant.TestHost
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** AvatarView's own rules: the talking and emotion throttles, and the page-load error recovery. */
@RunWith(RobolectricTestRunner::class)
class AvatarViewTest {
    private lateinit var view: AvatarView

    /**
     * A fresh view per test, so throttle times and the reload count start from zero.
     */
    @Before fun attach() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        view = AvatarView(activity)
        activity.setContentView(view.webView)
    }

    private fun last(): String? {
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(view.webView).lastEvaluatedJavascript
    }

    @Test fun talkingAndEmotionPushesAreThrottled() {
        // The level is formatted with three decimals: 0.5f becomes "0.500".
        val talking = { on: Boolean, v: String -> "window.DH && window.DH.setTalking($on, $v)" }
        view.setTalking(true, 0.5f)
        // Dropped, so the newest script still shows 0.500.
        view.setTalking(true, 0.6f) // the same state within 120 ms
        assertEquals(talking(true, "0.500"), last())
        view.setTalking(false, 0f) // a state change goes at once
        assertEquals(talking(false, "0.000"), last())
        // Sleeps past the 120 ms window, so the next pushes are judged only by how far the level
        // moved: 0.01 is under 0.02 and is dropped, 0.3 is sent.
        Thread.sleep(130)
        view.setTalking(false, 0.01f) // a change under 0.02
        assertEquals(talking(false, "0.000"), last())
        view.setTalking(false, 0.3f)
        assertEquals(talking(false, "0.300"), last())

        val emotion = { name: String -> "window.DH && window.DH.setEmotion(\"$name\")" }
        view.setEmotion("happy")
        // A model push in between makes the newest script differ, proving the repeated emotion was
        // not sent rather than sent again with equal text.
        view.setModel("natori")
        view.setEmotion("happy") // the same emotion within 600 ms
        assertEquals("window.DH && window.DH.setModel(\"natori\")", last())
        view.setEmotion("sad") // another emotion goes at once
        assertEquals(emotion("sad"), last())
        // Past 600 ms the same emotion goes out again; the model push first again ensures the
        // final script is a new one.
        Thread.sleep(610)
        view.setModel("natori")
        view.setEmotion("sad")
        assertEquals(emotion("sad"), last())
    }

    @Test fun aMainFrameErrorReloadsOnceThenIsReported() {
        var reported: String? = null
        view.listener = object : AvatarView.Listener {
            override fun onReady() {}
            override fun onTap(area: String) {}
            override fun onError(message: String) { reported = message }
        }
        val page = "https://appassets.androidplatform.net/assets/digital_human/index.html"
        // The error argument is null; only the request's URL and main-frame flag are supplied.
        fun fail(url: String, main: Boolean) = shadowOf(view.webView).webViewClient.onReceivedError(view.webView, TestHost.request(url, main), null)
        // A failed sub-resource neither reloads nor reports.
        fail("$page.js", main = false)
        fail(page, main = true)
        // The first main-frame failure reloads once and reports nothing.
        assertEquals(1 to null, shadowOf(view.webView).reloadInvocations to reported)
        fail(page, main = true)
        // The second failure reports with the page URL, and the reload count stays at 1.
        assertEquals(1 to "页面加载失败：$page", shadowOf(view.webView).reloadInvocations to reported)
    }
}
