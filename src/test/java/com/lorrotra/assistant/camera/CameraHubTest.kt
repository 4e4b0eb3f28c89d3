package com.lorrotra.assistant.camera

import android.Manifest
import android.graphics.Bitmap
import android.hardware.camera2.CameraManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowCameraCharacteristics

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraHubTest {
    /** 160x120 灰帧；给出时在左边缘格 (0..1, 3..4) 画白块（每格 10x10 像素） */
    private fun frame(block: Boolean): Bitmap = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888).apply {
        eraseColor(0xFF404040.toInt())
        if (block) for (y in 30 until 50) for (x in 0 until 20) setPixel(x, y, -1)
    }

    @Test
    fun detectBandBoxesChangedCellsWidenedByBandAboveThreshold() {
        // the test is the camera: it delivers frames only once the app has opened it
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        CameraHub.init(app)
        assertTrue(CameraHub.ensureOpen())
        CameraHub.onFrame(frame(false))
        CameraHub.acceptChange()
        CameraHub.onFrame(frame(true))
        // 4 of 192 cells changed: under a 5% threshold nothing is reported
        assertNull(CameraHub.detectBand(1, 0.05f))
        val box = CameraHub.detectBand(1, 0.005f)!!
        // widened by one cell on each side, clamped at the left edge
        assertEquals(0f, box.x, 1e-4f)
        assertEquals(2f / 12, box.y, 1e-4f)
        assertEquals(3f / 16, box.w, 1e-4f)
        assertEquals(4f / 12, box.h, 1e-4f)
        assertEquals(4f / 192, box.ratio, 1e-4f)
        // once accepted, the same picture is no change any more
        CameraHub.acceptChange()
        assertNull(CameraHub.detectBand(1, 0.005f))
    }
}
