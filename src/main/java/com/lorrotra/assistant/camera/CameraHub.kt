/*
 * Keeps one camera2 device open for the whole process. ensureOpen and switchLens open a lens on a
 * private handler thread, and startSession feeds a YUV preview reader into onFrame and a JPEG
 * reader into takePhoto. onFrame keeps the newest Bitmap and updates frame stats under lock. While
 * detection is on, it also reduces each frame to a 16×12 luma grid and compares it with a
 * reference grid and with the previous grid. Callers get JPEGs through latestFrame, awaitFrame and
 * the capture methods, and drive change detection with setExplainDetect, peekChange, acceptChange
 * and takeMotionClip. init must run first; without it ensureOpen returns false.
 */
package com.lorrotra.assistant.camera

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.util.Size
import com.lorrotra.assistant.settings.SettingsStore
import java.io.ByteArrayOutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * 进程级相机：camera2 打开设置选定的镜头，预览帧转 Bitmap 后走唯一的帧入口 [onFrame]；
 * 对外给 JPEG、帧统计和讲解模式的画面变化检测。相机回调都在自己的 HandlerThread 上，
 * 主线程调 [ensureOpen] 只阻塞等待、不依赖主 looper。
 */
object CameraHub {
    private const val TAG = "AidoCamera"
    /**
     * Bounds each open wait and the first-frame wait in ensureOpen; takePhoto waits a third of it,
     * 1000 ms.
     */
    private const val WAIT_MS = 3000L
    /** 长边上限：照片 / 场景图 / 分析图 */
    private const val PHOTO_SIDE = 1280
    private const val SCENE_SIDE = 800
    private const val ANALYSIS_SIDE = 480
    /** 亮度网格与单格变化门限（0..255） */
    private const val COLS = 16
    private const val ROWS = 12
    /**
     * A cell counts as changed only when its average luma differs by more than 18, so a difference
     * of exactly 18 is ignored.
     */
    private const val CELL_DIFF = 18
    /** 帧入口检测的扩边格数与占比，同会话的轮询检测 */
    private const val BAND = 2
    /**
     * With 16×12 = 192 cells, 0.005 × 192 = 0.96, so one changed cell (1/192 ≈ 0.0052) already
     * passes the share test.
     */
    private const val SHARE = 0.005f
    /**
     * The clip keeps at most 6 JPEGs, taken at least 300 ms apart, so the first and last kept
     * frames are at least 1.5 s apart.
     */
    private const val CLIP_MAX = 6
    private const val CLIP_GAP_MS = 300L

    /** 通话界面显示的帧统计 */
    data class Stats(val fps: Float = 0f, val width: Int = 0, val height: Int = 0, val frames: Long = 0L)

    /** 变化区域：x/y/w/h 为画面比例，ratio 为变化格占比，at 为发现时刻（ms） */
    data class ChangeBox(val x: Float, val y: Float, val w: Float, val h: Float, val ratio: Float, val at: Long) {
        fun toJson(): JSONObject = JSONObject().put("x", x.toDouble()).put("y", y.toDouble())
            .put("w", w.toDouble()).put("h", h.toDouble()).put("ratio", ratio.toDouble()).put("at", at)
    }

    /**
     * Called from inside onFrame, outside lock, on whichever thread delivered the frame; for
     * camera frames that is the handler thread.
     */
    @Volatile var onStats: ((Stats) -> Unit)? = null

    private var appContext: Context? = null
    /**
     * Created on first use; every camera, session and reader callback is posted to this one
     * thread, so those callbacks never run concurrently with each other.
     */
    private val handler by lazy { Handler(HandlerThread("aido-camera").apply { start() }.looper) }
    @Volatile private var device: CameraDevice? = null
    @Volatile private var session: CameraCaptureSession? = null
    @Volatile private var readers: List<ImageReader> = emptyList()
    @Volatile private var front = true
    @Volatile private var orientation = 0
    /**
     * Installed by takePhoto for one capture and cleared in its finally; the JPEG listener counts
     * it down after storing stillJpeg.
     */
    @Volatile private var stillWait: CountDownLatch? = null
    @Volatile private var stillJpeg: ByteArray? = null
    /**
     * Installed by ensureOpen before opening, so the first onFrame after the open releases the
     * wait.
     */
    @Volatile private var firstFrame: CountDownLatch? = null

    // 帧状态，由 lock 保护
    private val lock = Any()
    @Volatile private var latest: Bitmap? = null
    /**
     * Once completed it stays completed, so awaitFrame returns at once until requestFresh installs
     * a new one.
     */
    @Volatile private var fresh: CompletableDeferred<Unit>? = null
    @Volatile private var detect = false
    private var frames = 0L
    private var statAt = 0L
    private var statFrames = 0
    private var fps = 0f
    /** 最近接受的参考画面、上一帧的亮度网格 */
    private var reference: IntArray? = null
    private var previous: IntArray? = null
    /**
     * Each later change against the same reference overwrites this, so peekChange reports the
     * newest box, not the first.
     */
    private var pending: ChangeBox? = null
    private val clip = ArrayList<ByteArray>()
    private var clipAt = 0L

    fun init(context: Context) { appContext = context.applicationContext }

    fun isOpen(): Boolean = device != null

    fun isFront(): Boolean = front

    /** 打开设置选定的镜头（默认前置），没有就用另一侧，并在等待时限内等到第一帧；无权限或无相机时 false */
    @Synchronized
    fun ensureOpen(): Boolean {
        if (isOpen()) return true
        val ctx = appContext ?: return false
        // The settings choose the preferred side; the other side is tried only if the preferred
        // open fails.
        val wantFront = SettingsStore.load(ctx).cameraFront
        val end = System.currentTimeMillis() + WAIT_MS
        val first = CountDownLatch(1).also { firstFrame = it }
        val ok = open(ctx, wantFront) || open(ctx, !wantFront)
        // The first-frame wait only uses what is left of the 3 s budget measured from before the
        // opens, and ok is returned whether or not a frame arrived. Example: if the opens took 2.4
        // s, the wait is 0.6 s.
        if (ok) first.await(max(0L, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)
        return ok
    }

    @Synchronized
    fun close() {
        // Each close is wrapped separately so one throwing does not skip the rest.
        runCatching { session?.close() }
        runCatching { device?.close() }
        readers.forEach { runCatching { it.close() } }
        // Clearing device makes isOpen false and makes a session that finishes configuring later
        // close itself, because onConfigured checks device !== d.
        session = null; device = null; readers = emptyList()
    }

    /** 换到另一侧镜头；那侧没有时重开原镜头并返回 false */
    @Synchronized
    fun switchLens(): Boolean {
        if (!ensureOpen()) return false
        val ctx = appContext ?: return false
        // front is read before close(), because close() does not reset it.
        val was = front
        close()
        if (open(ctx, !was)) return true
        // The fallback result is ignored; false tells the caller the switch did not happen even
        // when the old lens reopened.
        open(ctx, was)
        return false
    }

    private fun open(ctx: Context, wantFront: Boolean): Boolean {
        // Without the permission this returns false before touching CameraManager.
        if (ctx.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return false
        val cm = ctx.getSystemService(CameraManager::class.java) ?: return false
        return try {
            // Matches the first id whose facing equals the wish. A lens that reports back-facing,
            // external, or no facing at all counts as "not front".
            val id = cm.cameraIdList.firstOrNull {
                (cm.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) ==
                    CameraCharacteristics.LENS_FACING_FRONT) == wantFront
            } ?: return false
            val chars = cm.getCameraCharacteristics(id)
            val opened = CountDownLatch(1)
            // The callbacks run on handler, while the calling thread blocks on opened below;
            // onOpened sets device, front and orientation before releasing it.
            cm.openCamera(id, object : CameraDevice.StateCallback() {
                override fun onOpened(d: CameraDevice) {
                    device = d; front = wantFront
                    orientation = chars.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
                    startSession(d, chars)
                    opened.countDown()
                }
                override fun onDisconnected(d: CameraDevice) = lost(d, opened)
                override fun onError(d: CameraDevice, error: Int) = lost(d, opened)
            }, handler)
            // On timeout the result is whatever isOpen says at that moment; an onOpened that
            // arrives later still sets device.
            opened.await(WAIT_MS, TimeUnit.MILLISECONDS)
            isOpen()
        } catch (e: Exception) {
            Log.w(TAG, "open camera failed", e)
            false
        }
    }

    private fun lost(d: CameraDevice, opened: CountDownLatch) {
        runCatching { d.close() }
        // Fields are cleared only if d is still the current device, so a late disconnect of an old
        // device cannot wipe a newer one.
        if (device === d) { device = null; session = null }
        opened.countDown()
    }

    /** 预览 YUV 流进帧入口，JPEG 流给 [takePhoto] */
    private fun startSession(d: CameraDevice, chars: CameraCharacteristics) {
        try {
            val map = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            // The preview stream is capped at a 640 px long side to keep per-pixel conversion
            // cheap; stills are capped at 1920.
            val ys = pick(map?.getOutputSizes(ImageFormat.YUV_420_888), 640)
            val js = pick(map?.getOutputSizes(ImageFormat.JPEG), 1920)
            // With two buffers and acquireLatestImage, frames that queue up while one is
            // converting are dropped rather than backlogged.
            val yuv = ImageReader.newInstance(ys.width, ys.height, ImageFormat.YUV_420_888, 2)
            yuv.setOnImageAvailableListener({ r ->
                runCatching { r.acquireLatestImage()?.use { onFrame(toBitmap(it)) } }
            }, handler)
            val jpg = ImageReader.newInstance(js.width, js.height, ImageFormat.JPEG, 1)
            jpg.setOnImageAvailableListener({ r ->
                runCatching {
                    r.acquireNextImage()?.use { img ->
                        val buf = img.planes[0].buffer
                        // The bytes are copied out before the Image is closed and its buffer
                        // reused.
                        stillJpeg = ByteArray(buf.remaining()).also { buf.get(it) }
                        stillWait?.countDown()
                    }
                }
            }, handler)
            // The order matters: takePhoto reads the JPEG reader at index 1.
            readers = listOf(yuv, jpg)
            @Suppress("DEPRECATION")
            d.createCaptureSession(listOf(yuv.surface, jpg.surface), object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(s: CameraCaptureSession) {
                    // 配好前已关闭或换了镜头：旧会话作废
                    if (device !== d) { runCatching { s.close() }; return }
                    session = s
                    runCatching {
                        // The repeating preview request targets only the YUV surface; the JPEG
                        // surface is filled only by single captures in takePhoto.
                        val req = d.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply { addTarget(yuv.surface) }
                        s.setRepeatingRequest(req.build(), null, handler)
                    }
                }
                override fun onConfigureFailed(s: CameraCaptureSession) { Log.w(TAG, "capture session failed") }
            }, handler)
        } catch (e: Exception) {
            Log.w(TAG, "start session failed", e)
        }
    }

    /** 长边不超过 maxLong 的最大尺寸；都超出时取最小的 */
    private fun pick(sizes: Array<Size>?, maxLong: Int): Size =
        sizes?.filter { max(it.width, it.height) <= maxLong }?.maxByOrNull { it.width * it.height }
            ?: sizes?.minByOrNull { it.width * it.height } ?: Size(maxLong, maxLong * 3 / 4)

    /**
     * Converts every pixel with full-range BT.601 coefficients, reading chroma at half resolution
     * (j/2, i/2). Row and pixel strides let it handle planar or interleaved layouts. Example:
     * y=128, u=v=128 gives grey 128,128,128.
     */
    private fun toBitmap(img: Image): Bitmap {
        val w = img.width; val h = img.height
        val (yp, up, vp) = img.planes
        val out = IntArray(w * h)
        for (j in 0 until h) for (i in 0 until w) {
            val y = yp.buffer.get(j * yp.rowStride + i * yp.pixelStride).toInt() and 0xFF
            val u = (up.buffer.get(j / 2 * up.rowStride + i / 2 * up.pixelStride).toInt() and 0xFF) - 128
            val v = (vp.buffer.get(j / 2 * vp.rowStride + i / 2 * vp.pixelStride).toInt() and 0xFF) - 128
            val r = (y + 1.402f * v).toInt().coerceIn(0, 255)
            val g = (y - 0.344f * u - 0.714f * v).toInt().coerceIn(0, 255)
            val b = (y + 1.772f * u).toInt().coerceIn(0, 255)
            // Alpha is fixed at 0xFF, so every pixel is opaque.
            out[j * w + i] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
        }
        return upright(Bitmap.createBitmap(out, w, h, Bitmap.Config.ARGB_8888))
    }

    /** 按传感器方向转正 */
    private fun upright(b: Bitmap): Bitmap = if (orientation == 0) b else
        Bitmap.createBitmap(b, 0, 0, b.width, b.height, Matrix().apply { postRotate(orientation.toFloat()) }, true)

    /** 唯一的帧入口：ImageReader 转好的帧，或宿主送入的帧 */
    fun onFrame(frame: Bitmap) {
        val now = System.currentTimeMillis()
        // The grid is built outside lock because it scans every pixel; detect is read once, so a
        // toggle takes effect on the next frame.
        val grid = if (detect) luma(frame) else null
        val stats = synchronized(lock) {
            latest = frame
            frames++; statFrames++
            if (statAt == 0L) statAt = now
            val window = now - statAt >= 1000
            // Example: 31 frames in 1033 ms gives 31 × 1000 / 1033 ≈ 30.0 fps.
            if (window) { fps = statFrames * 1000f / (now - statAt); statAt = now; statFrames = 0 }
            if (grid != null) {
                // 与参考画面比出变化区，与上一帧比出动作并收集短片帧
                val ref = reference
                // The first grid after a reset becomes the reference. Later grids are compared
                // with a 2-cell band, and a null result leaves the earlier pending box in place.
                if (ref == null) reference = grid else compare(ref, grid, BAND, SHARE)?.let { pending = it }
                // The previous-frame comparison uses no band; any result counts as movement.
                val moving = previous?.let { compare(it, grid, 0, SHARE) } != null
                previous = grid
                // A moving frame joins the clip only if 300 ms have passed since the last one; at
                // 6 frames the oldest is dropped first.
                if (moving && now - clipAt >= CLIP_GAP_MS) {
                    if (clip.size >= CLIP_MAX) clip.removeAt(0)
                    clip += encode(frame, ANALYSIS_SIDE); clipAt = now
                }
            }
            // Stats go out on the very first frame and then once per window, not on every frame.
            if (window || frames == 1L) Stats(fps, frame.width, frame.height, frames) else null
        }
        // Both signals fire outside lock; completing an already completed deferred, or counting
        // down a spent latch, does nothing.
        fresh?.complete(Unit)
        firstFrame?.countDown()
        stats?.let { onStats?.invoke(it) }
    }

    /**
     * Full size, because Int.MAX_VALUE never triggers scaling; null before the first frame.
     */
    fun latestFrame(): ByteArray? = latest?.let { encode(it, Int.MAX_VALUE) }

    /** 之后的 [awaitFrame] 只认请求之后到达的帧 */
    fun requestFresh() { fresh = CompletableDeferred() }

    /**
     * If no request is pending, a new deferred is made, so the call waits for the next frame. A
     * deferred already completed by a frame after requestFresh returns at once. Returns null on
     * timeout or when there is still no frame.
     */
    suspend fun awaitFrame(ms: Long): ByteArray? {
        val d = fresh ?: CompletableDeferred<Unit>().also { fresh = it }
        return withTimeoutOrNull(ms) { d.await(); latestFrame() }
    }

    /** 用 JPEG 流拍一张静态照片；相机没就绪或超时返回 null */
    fun takePhoto(): ByteArray? {
        val s = session ?: return null
        val jpg = readers.getOrNull(1) ?: return null
        val latch = CountDownLatch(1)
        // stillJpeg is cleared first so an older still cannot be returned for this capture.
        stillJpeg = null; stillWait = latch
        return try {
            val req = s.device.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE).apply { addTarget(jpg.surface) }
            s.capture(req.build(), null, handler)
            // Blocks the caller up to 1000 ms for the JPEG listener on the handler thread.
            if (!latch.await(WAIT_MS / 3, TimeUnit.MILLISECONDS)) return null
            val raw = stillJpeg ?: return null
            // The still is decoded, rotated upright with the sensor orientation, and re-encoded at
            // full size and quality 85.
            BitmapFactory.decodeByteArray(raw, 0, raw.size)?.let { encode(upright(it), Int.MAX_VALUE) }
        } catch (e: Exception) {
            Log.w(TAG, "still capture failed", e)
            null
        } finally {
            stillWait = null
        }
    }

    fun captureSceneJpeg(): ByteArray? = latest?.let { encode(it, SCENE_SIDE) }

    fun captureAnalysisJpeg(): ByteArray? = latest?.let { encode(it, ANALYSIS_SIDE) }

    /** 照片长边压到 [PHOTO_SIDE]，本就不大的原样返回 */
    fun downscale(jpeg: ByteArray): ByteArray {
        // Bytes that do not decode are returned unchanged.
        val bmp = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size) ?: return jpeg
        return if (max(bmp.width, bmp.height) <= PHOTO_SIDE) jpeg else encode(bmp, PHOTO_SIDE)
    }

    /**
     * Scales so the long side equals maxSide, keeping the aspect ratio. Example: 1920×1080 with
     * maxSide 800 becomes 800×450. max(1, …) keeps a very thin image at least 1 px wide.
     */
    private fun encode(src: Bitmap, maxSide: Int): ByteArray {
        val long = max(src.width, src.height)
        val b = if (long <= maxSide) src else Bitmap.createScaledBitmap(src,
            max(1, src.width * maxSide / long), max(1, src.height * maxSide / long), true)
        return ByteArrayOutputStream().also { b.compress(Bitmap.CompressFormat.JPEG, 85, it) }.toByteArray()
    }

    /** 粗亮度网格：每格平均亮度 */
    private fun luma(b: Bitmap): IntArray {
        val w = b.width; val h = b.height
        val px = IntArray(w * h).also { b.getPixels(it, 0, w, 0, 0, w, h) }
        val sum = IntArray(COLS * ROWS); val n = IntArray(COLS * ROWS)
        for (y in 0 until h) for (x in 0 until w) {
            // Cell row is y*ROWS/h and cell column is x*COLS/w. Example at 480×360: pixel
            // (479,359) maps to row 11, column 15, so k = 11×16 + 15 = 191, the last cell. Weights
            // 299/587/114 per mille give luma 0..255.
            val c = px[y * w + x]; val k = y * ROWS / h * COLS + x * COLS / w
            sum[k] += (299 * (c shr 16 and 0xFF) + 587 * (c shr 8 and 0xFF) + 114 * (c and 0xFF)) / 1000; n[k]++
        }
        // A cell that got no pixels, which happens when the image is smaller than 16×12, reads as
        // 0.
        return IntArray(sum.size) { if (n[it] == 0) 0 else sum[it] / n[it] }
    }

    /** 变化格占比达到 threshold 时给出变化格外框（外扩 band 格），否则 null */
    private fun compare(ref: IntArray, cur: IntArray, band: Int, threshold: Float): ChangeBox? {
        // Starting bounds are inverted so the first changed cell sets them all.
        var n = 0; var x0 = COLS; var y0 = ROWS; var x1 = -1; var y1 = -1
        // Both grids come from luma, so both have 192 entries.
        for (k in cur.indices) if (abs(cur[k] - ref[k]) > CELL_DIFF) {
            n++; x0 = min(x0, k % COLS); y0 = min(y0, k / COLS); x1 = max(x1, k % COLS); y1 = max(y1, k / COLS)
        }
        val ratio = n.toFloat() / cur.size
        if (n == 0 || ratio < threshold) return null
        // Example: one changed cell at column 5, row 3 with band 2 covers columns 3..7 and rows
        // 1..5, giving x = 3/16, y = 1/12, w = 5/16, h = 5/12. The expansion is clamped at the
        // grid edges.
        x0 = max(0, x0 - band); y0 = max(0, y0 - band); x1 = min(COLS - 1, x1 + band); y1 = min(ROWS - 1, y1 + band)
        return ChangeBox(x0.toFloat() / COLS, y0.toFloat() / ROWS, (x1 - x0 + 1f) / COLS, (y1 - y0 + 1f) / ROWS,
            ratio, System.currentTimeMillis())
    }

    /** 当前帧与最近接受的画面比较；还没有参考时当前帧成为参考 */
    fun detectBand(band: Int, threshold: Float): ChangeBox? {
        // The frame is read and its grid built outside lock, so the comparison may use a frame
        // that was replaced meanwhile.
        val grid = luma(latest ?: return null)
        synchronized(lock) {
            val ref = reference ?: run { reference = grid; return null }
            return compare(ref, grid, band, threshold)
        }
    }

    /** 当前帧成为参考，清掉待讲的变化和短片 */
    fun acceptChange() {
        // With no frame yet the reference becomes null, and the next detected grid becomes the
        // reference.
        val grid = latest?.let { luma(it) }
        synchronized(lock) { reference = grid; previous = null; pending = null; clip.clear() }
    }

    /** 开/关帧入口上的检测，都从当前帧重新开始 */
    fun setExplainDetect(on: Boolean) {
        // Resetting before flipping detect makes both turning on and turning off start from the
        // current frame.
        acceptChange()
        detect = on
    }

    fun peekChange(): ChangeBox? = synchronized(lock) { pending }

    fun takeMotionClip(): List<ByteArray>? = synchronized(lock) {
        // Returns a copy and empties the clip, so each clip is handed out once.
        if (clip.isEmpty()) null else clip.toList().also { clip.clear() }
    }

    /** 从最新帧裁出变化区域 */
    fun captureChangeRegion(box: ChangeBox): ByteArray? {
        val b = latest ?: return null
        // Ratios are mapped to pixels and clamped so the crop stays inside the frame and is at
        // least 1×1. Example: x = 0.1875 and w = 0.3125 on a 480-wide frame give x = 90 and w =
        // 150.
        val x = (box.x * b.width).toInt().coerceIn(0, b.width - 1)
        val y = (box.y * b.height).toInt().coerceIn(0, b.height - 1)
        val w = (box.w * b.width).toInt().coerceIn(1, b.width - x)
        val h = (box.h * b.height).toInt().coerceIn(1, b.height - y)
        return encode(Bitmap.createBitmap(b, x, y, w, h), ANALYSIS_SIDE)
    }
}
