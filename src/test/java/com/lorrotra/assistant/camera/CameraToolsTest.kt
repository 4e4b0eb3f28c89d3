package com.lorrotra.assistant.camera

import android.Manifest
import android.graphics.Bitmap
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import com.lorrotra.assistant.TestHost
import com.lorrotra.assistant.TestHost.state
import com.lorrotra.assistant.session.AidoSession
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowCameraCharacteristics

/** Job "Camera" and "Explain": the camera MCP tools and explain frames, with the test as the camera device feeding [CameraHub.onFrame] while it is open. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraToolsTest {
    private val cameras get() = TestHost.app.getSystemService(CameraManager::class.java)
    /** What the camera sees; an open camera delivers it every 50 ms. */
    private lateinit var scene: Bitmap
    @Volatile private var running = true
    private lateinit var device: Thread

    /** The camera sees [picture] from now on; an open one delivers it at once. */
    @Synchronized private fun show(picture: Bitmap? = null) {
        picture?.let { scene = it }
        if (CameraHub.isOpen()) CameraHub.onFrame(scene)
    }

    @Before fun setUp() {
        shadowOf(TestHost.app).grantPermissions(Manifest.permission.CAMERA)
        for ((id, facing) in listOf("0" to CameraCharacteristics.LENS_FACING_BACK, "1" to CameraCharacteristics.LENS_FACING_FRONT)) {
            val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(chars).set(CameraCharacteristics.LENS_FACING, facing)
            shadowOf(cameras).addCamera(id, chars)
        }
        scene = picture(0xFF808080.toInt())
        device = thread(isDaemon = true) { while (running) { show(); Thread.sleep(50) } }
        TestHost.start()
        TestHost.connect()
    }

    @After fun tearDown() {
        running = false
        device.join()
        CameraHub.close()
        TestHost.stop()
    }

    /** A 320x240 picture of [color], with a white block in the lower right when [block]. */
    private fun picture(color: Int, block: Boolean = false) = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).apply {
        eraseColor(color)
        if (block) for (y in 150 until 230) for (x in 220 until 310) setPixel(x, y, -1)
    }

    /** The server calls [tool]; returns the tool's answer. */
    private fun call(id: Int, tool: String): String {
        TestHost.pushToolCall(id, tool)
        return TestHost.received("mcp") { it.getJSONObject("payload").optInt("id") == id }
            .getJSONObject("payload").getJSONObject("result").getString("response")
    }

    private fun visionQueries() = TestHost.server.received.count { it.optString("type") == "vision_query" }

    @Test fun takePhotoShowsThePhotoCardWithTheVisionAnswer() {
        show(picture(0xFFD02020.toInt()))
        val answer = call(10, "self.camera.take_photo")
        assertTrue(answer, answer.contains("320×240") && answer.contains("主色 红色"))
        assertEquals(answer, state.photoText)
        assertFalse(state.photoBusy)
        assertTrue(state.photo!!.isNotEmpty())
    }

    @Test fun sceneInfoOpensTheClosedCameraIsReusedWithin2500msThenAskedAgain() {
        show(picture(0xFF2040D0.toInt()))
        val first = call(11, "self.camera.get_scene_info")
        assertTrue(first, first.contains("主色 蓝色"))
        assertEquals(first, call(12, "self.camera.get_scene_info"))
        assertEquals(1, visionQueries())
        Thread.sleep(2600)
        show(picture(0xFF20C040.toInt()))
        assertTrue(call(13, "self.camera.get_scene_info").contains("主色 绿色"))
        assertEquals(2, visionQueries())
    }

    @Test fun switchLensTogglesBetweenFrontAndBackAndFailsWithoutTheOtherLens() {
        assertEquals("已切换到后置摄像头", call(14, "self.camera.switch_lens"))
        assertFalse(CameraHub.isFront())
        shadowOf(cameras).removeCamera("1")
        assertEquals("切换失败：相机还没准备好", call(15, "self.camera.switch_lens"))
        assertTrue(CameraHub.isOpen() && !CameraHub.isFront())
    }

    @Test fun explainSendsTheFirstFrameThenTheChangedRegion() {
        AidoSession.toggleExplain()
        TestHost.received("vision_query") { it.optString("phase") == "first" && !it.has("region") }
        show(picture(0xFF808080.toInt(), block = true))
        TestHost.until { TestHost.server.find("vision_query") { it.optString("phase") == "change" } != null }
        val region = TestHost.server.find("vision_query") { it.optString("phase") == "change" }!!.getJSONObject("region")
        // the block covers the lower right cells; the box is widened by two cells
        assertTrue(region.toString(), region.getDouble("x") > 0.5 && region.getDouble("y") > 0.4)
        assertEquals(1.0, region.getDouble("x") + region.getDouble("w"), 1e-3)
        // the server's streamed description shows as an AI bubble
        TestHost.until { state.subtitles.any { !it.fromUser && it.text.isNotBlank() } }
        // after a reconnect the session asks the new connection to explain again
        val port = TestHost.server.port
        TestHost.server.stop()
        TestHost.until { state.connection == "重连中 3s" }
        TestHost.start(port)
        TestHost.advance(3_000L)
        TestHost.received("vision_explain") { it.optString("cmd") == "start" }
    }
}
