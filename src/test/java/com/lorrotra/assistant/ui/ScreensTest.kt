/*
 * Drives the settings and discovery screens of the launched app by semantic clicks, then checks
 * the stored settings, the host state, the speaker volume and the scripts run on the avatar page.
 * The host rule starts the server and grants the microphone before the compose rule launches
 * MainActivity. Scripts replaces the WebView shadow and gathers scripts in one static list that
 * outlives each test, so every check clears it just before the step it inspects.
 */
package com.lorrotra.assistant.ui

import android.Manifest.permission.RECORD_AUDIO
import android.content.ClipboardManager
import android.content.Intent
import android.media.AudioTrack
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.lorrotra.assistant.MainActivity
import com.lorrotra.assistant.TestHost
import com.lorrotra.assistant.TestHost.state
import com.lorrotra.assistant.avatar.AvatarView
import com.lorrotra.assistant.session.AidoSession
import com.lorrotra.assistant.settings.SettingsStore
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers

/** Jobs "Settings" and "Discovery", reached from the call screen of the started app. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScreensTest.Scripts::class])
class ScreensTest {
    /** The host's WebView, keeping every script run on the avatar page (the host keeps only the last). */
    @Implements(WebView::class)
    class Scripts : ShadowWebView() {
        /**
         * The parent call runs first so the host still records its last script; the list sits in
         * the companion, so every WebView writes to the same list.
         */
        @Implementation override fun evaluateJavascript(script: String?, callback: ValueCallback<String>?) {
            super.evaluateJavascript(script, callback)
            all += script
        }
        companion object { val all = CopyOnWriteArrayList<String?>() }
    }

    private val host = object : ExternalResource() {
        override fun before() {
            TestHost.start()
            shadowOf(TestHost.app).grantPermissions(RECORD_AUDIO)
        }
        override fun after() = TestHost.stop()
    }
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * host wraps compose, so the server and permission exist before MainActivity launches, and
     * TestHost.stop runs only after the activity rule finishes.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    /**
     * Fires the OnClick semantics action rather than a touch, then waits for idle so recomposition
     * and state updates land before the next check.
     */
    private fun click(node: SemanticsNodeInteraction) {
        node.performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    private fun click(label: String) = click(compose.onNodeWithText(label))

    /** The screen's first control, its back arrow. */
    private fun back() = click(compose.onAllNodes(hasClickAction())[0])

    /**
     * Toggleables in composition order: index 1 is the wake-word switch and index 2 the mute
     * switch, as the saved values below show.
     */
    private fun switch(index: Int) = compose.onAllNodes(isToggleable())[index]

    private val dh = "window.DH && window.DH."

    /** The app's speaker volume, which the host keeps on the track itself. */
    private fun speakerVolume(): Float =
        ReflectionHelpers.getField(ReflectionHelpers.getField<AudioTrack>(AidoSession.audio, "track"), "mLeftVolume")

    @Test fun settingsSaveAppliesBackDropsEditsButtonsAndDiagnostics() {
        TestHost.until { state.connected && AidoSession.avatar != null }
        (shadowOf(AidoSession.avatar!!.webView).getJavascriptInterface("DHBridge") as AvatarView.Bridge).postMessage("""{"type":"ready"}""")
        // Posting the ready message through the DHBridge interface, as the page would, sets
        // avatarReady, which settings shows as Live2D 已就绪.
        TestHost.until { state.avatarReady }
        click("设置")
        for (shown in listOf("在线", "1.0.0-m1", "已连接", "Live2D 已就绪")) compose.onNodeWithText(shown).assertExists()
        // No activation code row, because the server hands out codes only to MACs in its unbound
        // set, and this test adds none.
        compose.onNodeWithText("激活码").assertDoesNotExist()

        // edits: MAC and mute; saving persists them, applies them and returns to the call screen
        compose.onAllNodes(hasSetTextAction())[1].performTextReplacement("02:aa:bb:cc:dd:99")
        click(switch(2))
        Scripts.all.clear()
        click("保存并返回")
        val saved = SettingsStore.load(TestHost.app)
        assertEquals("02:aa:bb:cc:dd:99" to true, saved.deviceMac to saved.muted)
        // 静音播报 silences the AI's voice; the microphone keeps going up
        assertFalse(state.muted)
        // The volume is read from AudioTrack's private left-channel field; zero with zero
        // tolerance means fully silent.
        assertEquals(0f, speakerVolume(), 0f)
        val frames = TestHost.server.audioFrames.get()
        TestHost.until { TestHost.server.audioFrames.get() > frames }
        assertEquals("设置已保存（连接参数重连后生效）", state.notice)
        // Advancing the host's main clock by zero runs tasks already due, so the scripts posted by
        // the save have run before the list is checked.
        TestHost.advance(0)
        assertTrue(Scripts.all.toString(), Scripts.all.containsAll(listOf("${dh}setModel(\"hiyori\")", "${dh}setBackground && window.DH.setBackground(0)")))

        // the model and background buttons act at once; back drops the unsaved wake-word edit
        click("设置")
        click(switch(1))
        Scripts.all.clear()
        click("切换模型")
        // Each button moves to the next entry at once without saving: hiyori becomes natori, and
        // background 0 becomes 1.
        assertEquals("已切换模型：natori", state.notice)
        click("切换背景")
        assertEquals("已切换背景 #1", state.notice)
        // Back leaves without saving, so the wake-word toggle is lost while the model and
        // background already applied stay.
        back()
        compose.onNodeWithText("保存并返回").assertDoesNotExist()
        TestHost.advance(0)
        // Exactly one setModel and one setBackground, in click order, since the list was cleared
        // just before the clicks.
        assertEquals(listOf("${dh}setModel(\"natori\")", "${dh}setBackground && window.DH.setBackground(1)"),
            Scripts.all.filter { it!!.contains("setModel") || it.contains("setBackground") })
        assertFalse(SettingsStore.load(TestHost.app).wakeWord)
        click("设置")
        switch(1).assertIsOff()
        // the saved 静音播报 holds for the next call's speaker too
        AidoSession.disconnect()
        AidoSession.connect(TestHost.app)
        TestHost.until { state.connected }
        assertEquals(0f, speakerVolume(), 0f)
    }

    /**
     * Each feature card opens a detail page that back closes; the download card copies its link
     * and also opens it with a VIEW intent.
     */
    @Test fun discoveryDetailReleaseNotesDownloadAndVoiceNote() {
        click("发现")
        click("语音交互")
        compose.onNodeWithText("像和朋友说话一样自然").assertExists()
        back()
        click("智能提醒")
        compose.onNodeWithText("这次更新了什么").assertExists()
        back()
        click("下载推荐")
        val url = "https://downloads.example/app-latest.apk"
        assertEquals(url, TestHost.app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        assertEquals("下载链接已复制", state.notice)
        // nextStartedActivity returns the intent the activity launched, so the clipboard and the
        // browser get the same URL.
        val open = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to url, open.action to open.dataString)
        click("语音笔记")
        assertEquals("语音笔记功能开发中...", state.notice)
        back()
        compose.onNodeWithText("设置").assertExists()
    }
}
