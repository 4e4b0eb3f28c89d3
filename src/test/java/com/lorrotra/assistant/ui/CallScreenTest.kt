package com.lorrotra.assistant.ui

import android.Manifest
import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.lorrotra.assistant.MainActivity
import com.lorrotra.assistant.TestHost
import com.lorrotra.assistant.TestHost.state
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

/** Job "Connect" and the call controls, driven by clicks on the call screen of the started app. */
@RunWith(RobolectricTestRunner::class)
class CallScreenTest {
    /** Before the activity starts: the stand-in, microphone and camera permissions, one front camera. */
    private val host = object : ExternalResource() {
        override fun before() {
            TestHost.start()
            shadowOf(TestHost.app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
            val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(chars).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
            shadowOf(TestHost.app.getSystemService(Context.CAMERA_SERVICE) as CameraManager).addCamera("0", chars)
        }
        override fun after() = TestHost.stop()
    }
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    private fun click(label: String) {
        compose.onNodeWithText(label).performClick()
        compose.waitForIdle()
    }

    @Test fun controlsHangUpConnectMuteAndExplain() {
        // the start connects by itself
        TestHost.until { state.connected && state.listening }
        compose.onNodeWithText("已连接").assertExists()

        click("挂断")
        TestHost.until { state.connection == "待机中" && !state.connected }
        TestHost.received("listen") { it.optString("state") == "stop" }

        click("接通")
        TestHost.until { state.connected && state.listening }
        assertEquals(2, TestHost.server.received.count { it.optString("type") == "hello" })

        // uplink flows, then mute drops it
        TestHost.until { TestHost.server.audioFrames.get() > 0 }
        click("静音")
        assertTrue(state.muted)
        compose.onNodeWithText("已静音").assertExists()
        // frames already on the wire arrive; then the count must stay put
        var frames = -1
        TestHost.until { val n = TestHost.server.audioFrames.get(); (n == frames).also { frames = n; Thread.sleep(300) } }
        Thread.sleep(600)
        assertEquals(frames, TestHost.server.audioFrames.get())

        click("讲解")
        TestHost.received("vision_explain") { it.optString("cmd") == "start" }
        TestHost.until { state.explaining }
        compose.onNodeWithText("讲解中").assertExists()
        click("讲解中")
        TestHost.received("vision_explain") { it.optString("cmd") == "stop" }
        TestHost.until { !state.explaining }

        // a photo while the camera delivers nothing: the card shows the failure; 关闭 clears it
        TestHost.pushToolCall(7, "self.camera.take_photo")
        TestHost.until { TestHost.advance(100); state.photoText != null } // the photo's 1.5 s wait for a frame runs on the main clock
        compose.onNodeWithText("拍照失败：相机还没准备好").assertExists()
        click("关闭")
        compose.onNodeWithText("拍照失败：相机还没准备好").assertDoesNotExist()
    }
}
