/*
 * Keeps one process-wide assistant session that owns the server socket, the Opus codec and audio
 * engine, the avatar view, device tools and camera-based vision requests. Everything the UI shows
 * is published through a single immutable UiState flow. connect() loads settings, builds the tool
 * bridge and calls openOnce(), which launches the OTA step, while startSocket() builds the codec,
 * audio engine and socket for one connection. handleText() then dispatches each server JSON
 * message by its type field. Failures go through onFailure() to scheduleReconnect(), which tears
 * the socket and audio down and retries with growing delays until disconnect() sets userClosed.
 * Vision queries and explain frames run on IO, and their replies are matched back through ids kept
 * in visionWaiters or streamReqId.
 */
package com.lorrotra.assistant.session

import android.app.Activity
import android.content.Context
import android.graphics.BitmapFactory
import android.util.Base64
import android.util.Log
import com.lorrotra.assistant.avatar.AvatarView
import com.lorrotra.assistant.camera.CameraHub
import com.lorrotra.assistant.device.AlarmRuntime
import com.lorrotra.assistant.device.AlarmScheduler
import com.lorrotra.assistant.device.DeviceMcp
import com.lorrotra.assistant.device.DeviceTools
import com.lorrotra.assistant.kws.WakeWordDetector
import com.lorrotra.assistant.net.OtaClient
import com.lorrotra.assistant.net.XiaozhiSocket
import com.lorrotra.assistant.settings.AidoSettings
import com.lorrotra.assistant.settings.SettingsStore
import com.lorrotra.assistant.voice.AudioEngine
import com.lorrotra.assistant.voice.OpusCodec
import java.io.File
import java.lang.ref.WeakReference
import java.util.ArrayDeque
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient
import org.json.JSONObject

/**
 * 进程级会话单例：持有连接/音频/形象/设备能力，跨 Activity 存活。
 * UI 只订阅 [state]；设备能力按需挂 [activityRef]（前台用）或 [appContext]（后台兜底）。
 */
object AidoSession {
    private const val TAG = "AidoSession"
    private const val DEFAULT_OTA = "https://ota.example/xiaozhi/ota/"
    /**
     * Used as the deviceId in the first UiState, until openOnce() copies settings.deviceMac into
     * the state.
     */
    private const val DEFAULT_DEVICE_MAC = "02:00:00:00:00:01"
    /** 两次变化上传之间的最小时间间隔（ms） */
    internal const val CHANGE_MIN_GAP_MS = 4500L

    // ========== 对外状态 ==========
    data class Subtitle(
        val text: String,
        val fromUser: Boolean,
        val spoken: Int = if (fromUser) text.length else 0,
        val speaking: Boolean = false,
        /** AI 行的说话人名；null 表示沿用人设角色 */
        val speaker: String? = null,
    )

    /**
     * One entry of the role list returned by fetchRoles().
     */
    data class RoleItem(val role: String, val defaultName: String)

    /**
     * Immutable snapshot the UI observes. Every change in this object copies _state.value with new
     * fields, so any field not named in a copy keeps its last value.
     */
    data class UiState(
        val connection: String = "未连接",
        val connected: Boolean = false,
        val subtitles: List<Subtitle> = emptyList(),
        /** 最近一次拍照，缩小后的 JPEG */
        val photo: ByteArray? = null,
        val photoText: String? = null,
        val photoBusy: Boolean = false,
        val listening: Boolean = false,
        val speaking: Boolean = false,
        val muted: Boolean = false,
        val avatarReady: Boolean = false,
        /** 最新情绪标签（happy/sad/surprised/thinking/neutral 等） */
        val emotion: String = "neutral",
        val deviceId: String = DEFAULT_DEVICE_MAC,
        /** 通话时长（秒），TopBar 显示；没通话时为 0 */
        val callDurationSec: Long = 0L,
        /** 麦克风实时音量 0..1 */
        val micLevel: Float = 0f,
        /** 本地唤醒词「小智小智」待命中 */
        val wakeListening: Boolean = false,
        val error: String? = null,
        val notice: String? = null,
        /** 设备激活码 */
        val activationCode: String? = null,
        /** 端侧工具调用轻提示 */
        val toolHint: String? = null,
        /** 讲解模式开启中 */
        val explaining: Boolean = false,
    )

    /**
     * SupervisorJob keeps one failing child, such as a vision request that throws, from cancelling
     * the timer, reconnect and notice jobs on the same scope. Main.immediate runs a launched block
     * at once when the caller is already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Writable from other files in this module; the public state below is the read-only view of
     * the same flow.
     */
    internal val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state

    // ========== 持有的能力 ==========
    internal var appContext: Context? = null
    /**
     * Held weakly so the process-wide object does not keep a finished Activity alive. DeviceTools
     * reads it through a lambda on each use, so it sees whichever Activity was attached last.
     */
    internal var activityRef: WeakReference<Activity>? = null
    /**
     * Survives detachAvatar(); only disposeAvatar() clears it.
     */
    internal var avatar: AvatarView? = null
    /**
     * Makes view.load() run once per view lifetime; disposeAvatar() resets it so the next attached
     * view loads again.
     */
    private var avatarLoaded = false

    /**
     * Created in startSocket() and set back to null only by teardownSocket().
     */
    internal var socket: XiaozhiSocket? = null
    /**
     * Built per connection around that connection's codec, and released together with the socket.
     */
    internal var audio: AudioEngine? = null
    /**
     * Opened in startSocket() and closed in teardownSocket(), so each connection gets a new codec.
     */
    private var opus: OpusCodec? = null
    /**
     * Rebuilt by every connect() call that gets past its guard, while deviceTools below is created
     * once and reused.
     */
    internal var mcp: DeviceMcp? = null
    private var deviceTools: DeviceTools? = null
    /**
     * Created lazily by startWakeWord() and kept for later restarts.
     */
    private var wake: WakeWordDetector? = null

    /**
     * Set by disconnect() and cleared by connect(); while it is true, scheduleReconnect() returns
     * without retrying.
     */
    internal var userClosed = false
    /**
     * Index into the backoff table of scheduleReconnect().
     */
    internal var attempt = 0
    /**
     * Taken on hello/welcome. The call timer divides the elapsed milliseconds by 1000, so 61,500
     * ms shows as 61 s.
     */
    internal var connectedAtMs: Long = 0L
    private var deviceSeq: Long = 0L

    /** 视觉请求的 id→结果 回填表 */
    private val visionWaiters = ConcurrentHashMap<String, CompletableDeferred<String>>()
    /**
     * Produces the ids vq_1, vq_2 and so on for requestVision(), so each reply can be found in
     * visionWaiters.
     */
    private val visionSeq = AtomicLong(0L)
    /**
     * Lets only one capture-and-send of requestVisionExplain() run at a time, even across
     * overlapping server requests; a busy tick is skipped rather than waited for.
     */
    private val explainBusy = AtomicBoolean(false)
    /** 本地讲解意图：用户开启讲解后置 true，重连后据此自动续传 */
    internal val explainWanted = AtomicBoolean(false)
    /** explain v3：服务端下发的讲解输出语言 */
    private var explainLanguage: String = "zh"
    /** explain v3 推送串行：一次只发一帧 */
    private val explainSendMutex = Mutex()
    /** explain v3：当前正在接收的 explain 回复 id（不匹配的流丢弃） */
    @Volatile internal var streamReqId: String? = null
    /**
     * Reset on each explain send. The first delta sets it and closes the previous bubble, and a
     * done message that arrives while it is still false removes an empty bubble.
     */
    @Volatile private var streamSeenDelta = false
    /**
     * Set when a full-frame or region explain frame is sent; a motion clip does not update it.
     */
    @Volatile private var lastExplainSendAt: Long = 0L
    /** explain v3：上一帧已送出、回复尚未结束 */
    internal val explainInFlight = AtomicBoolean(false)
    /** explain v3：上一帧送出时刻 */
    @Volatile internal var explainInFlightAt: Long = 0L
    /** explain v3：服务端确认进入讲解 */
    internal val explainAck = AtomicBoolean(false)
    /** 上一次变化帧上传时刻 */
    @Volatile internal var lastChangeExplainAt: Long = 0L
    /**
     * While this job is active, vision_capture requests from the server are ignored, and
     * vision_explain_ack does not start a second loop.
     */
    private var explainLoopJob: Job? = null

    /**
     * Lets concurrent sceneInfoLive() callers share one analyzeSceneLive() run instead of each
     * capturing a frame.
     */
    private var sceneInFlight: Deferred<String?>? = null
    /**
     * Last successful scene answer, reused for 2.5 s after lastSceneAt.
     */
    @Volatile private var lastSceneText: String? = null
    @Volatile private var lastSceneAt: Long = 0L
    /**
     * compareAndSet on this flag makes the frame size log run once per process.
     */
    private val frameDiagSent = AtomicBoolean(false)

    /**
     * Throttle timestamps for pushMicLevel() (70 ms) and pushPlayLevel() (90 ms).
     */
    @Volatile private var micEmitAt: Long = 0L
    @Volatile private var playEmitAt: Long = 0L

    /**
     * Position in the two-model cycle of switchAvatarModel(); a name not in that list counts as
     * index 0.
     */
    private var currentModel = "hiyori"
    /**
     * Grows by one on each switchBackground() call, with no wrap; the value is passed to the view
     * as it is.
     */
    private var bgIndex = 0
    /** 拍照识图串行：一次只跑一轮 */
    private val visionMutex = Mutex()

    /** 当前生效设置快照 */
    internal var settings: AidoSettings = AidoSettings()

    /**
     * One HTTP client shared by every XiaozhiSocket this session creates.
     */
    internal val client: OkHttpClient = OtaClient.defaultClient()
    /**
     * scheduleReconnect() cancels the previous job before launching a new one, so at most one
     * delayed retry is kept.
     */
    private var reconnectJob: Job? = null
    /**
     * While this job is active, connect() treats the session as connecting and returns early.
     */
    private var otaJob: Job? = null
    /**
     * showToolHint() cancels and relaunches this job, so the 2 s hide timer restarts on each new
     * hint.
     */
    private var toolHintJob: Job? = null
    /**
     * Ticks callDurationSec. It is cancelled on reconnect and disconnect and restarted by the next
     * hello.
     */
    private var timerJob: Job? = null
    /** 角色表 + 当前角色指针 */
    internal var roles: List<RoleItem> = emptyList()
    /**
     * Starts at -1, before any role has been selected.
     */
    internal var roleIndex = -1
    /**
     * notify() cancels the previous job, so each new notice stays for its full 3 s.
     */
    private var noticeJob: Job? = null

    /** 待显示的旁白：文本 + 入队时已写入的音频帧数 + 入队时刻 */
    internal data class PendingLine(val text: String, val startFrame: Long, val atMs: Long)
    /** 卡拉OK逐字显示的每字间隔 */
    internal const val KTV_CHAR_MS = 160L
    /**
     * FIFO of sentence_start lines waiting for playback to reach their startFrame.
     * pendingLineCount mirrors its size for readers on other threads, such as isSpeakingNow().
     */
    internal val pendingLines = ArrayDeque<PendingLine>()
    @Volatile internal var pendingLineCount = 0
    /**
     * At most one pump coroutine runs; startLinePump() does not launch another while this one is
     * active.
     */
    private var linePump: Job? = null
    /**
     * Ticks the spoken count of the newest speaking bubble; finishKtv() cancels it.
     */
    private var ktvJob: Job? = null

    /** speaking 状态的安全阀：超过这个时长仍未收到 stop 就不再当作在说话 */
    private const val SPEAK_GUARD_MAX_MS = 30_000L
    /**
     * Set on tts start and zeroed on stop. While it is 0, isSpeakingNow() trusts the speaking flag
     * with no time limit.
     */
    @Volatile private var speakStartedAt: Long = 0L

    // ========== 生命周期 ==========
    /** 前台 Activity 出现时调：记弱引用 */
    fun attachActivity(activity: Activity) {
        activityRef = WeakReference(activity)
    }

    /**
     * Loads a view only once even if it is attached again. A new listener is always installed, so
     * a view reattached after detachAvatar() gets callbacks again.
     */
    fun attachAvatar(view: AvatarView) {
        avatar = view
        if (!avatarLoaded) {
            avatarLoaded = true
            view.load()
        }
        view.listener = AvatarListener()
    }

    /** 摘掉形象监听；引用与就绪状态保留，设置页等其他屏幕下发的形象脚本在视图重新挂上后执行 */
    fun detachAvatar() {
        avatar?.listener = null
    }

    /** 真正销毁形象视图，下次挂上时重新加载 */
    fun disposeAvatar() {
        avatar?.destroy()
        avatar = null
        // Reset so the next attachAvatar() calls load() on the new view.
        avatarLoaded = false
        // The UI stops treating the avatar as ready once the view is gone.
        _state.value = _state.value.copy(avatarReady = false)
    }

    // ========== 网络与连接 ==========
    /** 启动一次连接。已连则忽略。 */
    fun connect(context: Context) {
        // Loaded before the guard, so new settings are stored even when the call returns early.
        // The device MAC among them is only read later, by openOnce().
        settings = SettingsStore.load(context)
        // Settings are reloaded even when already connected. A non-null socket or a running OTA
        // request means connected or connecting, so a second call does nothing else.
        if (socket != null || otaJob?.isActive == true) return // 已连或连接中
        reconnectJob?.cancel() // 退避中点接通：立即连，不再等排队的重连
        // The application context is stored rather than the caller's, so the singleton does not
        // hold on to an Activity.
        appContext = context.applicationContext
        CameraHub.init(context.applicationContext)
        // Clearing userClosed turns automatic reconnects back on, and attempt 0 restarts the
        // backoff at 3 s.
        userClosed = false
        attempt = 0
        // DeviceTools is created on the first connect and reused afterwards; its Activity supplier
        // reads activityRef at call time.
        val tools = deviceTools ?: DeviceTools(context.applicationContext) { activityRef?.get() }
            .also { deviceTools = it }
        // Each lambda reads session state when the server invokes a tool, so the avatar or camera
        // present at that moment is the one acted on.
        mcp = DeviceMcp(
            { avatar },
            { sceneInfoLive() },
            { question -> takePhotoAndAnalyze(question) },
            { action -> handleCameraTool(action) },
            tools,
        )
        openOnce()
    }

    /**
     * Shared by connect() and the reconnect timer. It does nothing until some call has set
     * appContext.
     */
    internal fun openOnce() {
        if (appContext == null) return
        val deviceId = settings.deviceMac
        // error is cleared so an earlier failure message disappears while the new attempt runs.
        _state.value = _state.value.copy(connection = "正在连接…", deviceId = deviceId, error = null)
        // Stored so that connect() can see an attempt in progress.
        otaJob = scope.launch { openOnceOta(deviceId) }
    }

    /**
     * Builds a new codec and audio engine for this connection before opening the socket, and does
     * nothing when no application context is set.
     */
    internal fun startSocket(url: String, token: String, deviceId: String) {
        val ctx = appContext ?: return
        val codec = OpusCodec().also { it.open() }
        opus = codec
        audio = AudioEngine(ctx, codec,
            { frame -> if (!_state.value.muted) socket?.sendAudio(frame) }, // 静音时上行丢弃
            { rms -> pushMicLevel(rms) },
            { rms -> pushPlayLevel(rms) })

        socket = XiaozhiSocket(client, SocketListener)
        socket?.connect(url, token, deviceId)
    }

    // ========== 服务端下推 ==========
    internal fun handleText(json: JSONObject) {
        // Dispatches on the type field. A missing type reads as an empty string and falls to the
        // else branch, which only logs it.
        when (json.optString("type")) {
            "hello", "welcome" -> {
                connectedAtMs = System.currentTimeMillis()
                _state.value = _state.value.copy(connection = "已连接", connected = true, error = null, activationCode = null)
                // Playback starts first. stopWakeWord() runs before startCapture(), so the wake
                // detector has been stopped before the session engine begins capturing.
                audio?.startPlayback()
                audio?.setMuted(settings.muted) // 静音播报：只静音播放
                stopWakeWord() // 通话中本地唤醒词不再需要
                socket?.sendListen("start") // 建连即自动开始听
                audio?.startCapture()
                _state.value = _state.value.copy(listening = true)
                startTimer()
                // 闹钟：连上即接管（重排本地闹钟 + 补发 ack + 请求最新表）
                AlarmRuntime.sessionConnected = true
                appContext?.let { ctx ->
                    runCatching { AlarmScheduler.rescheduleFromDisk(ctx) }
                    runCatching {
                        val acks = AlarmScheduler.takePendingAcks(ctx)
                        // The ack message is sent only when there are acks to send.
                        if (acks.isNotEmpty()) socket?.sendAlarmAck(acks)
                    }
                    socket?.sendAlarmSyncReq()
                }
                // explain v3：重连后若用户本是讲解中，向新会话自动续传一次 start
                if (explainWanted.get()) {
                    // Auto-resume only happens when the camera is open or can be opened; otherwise
                    // the explain intent is dropped and the button shows off.
                    if (!CameraHub.isOpen() && !CameraHub.ensureOpen()) {
                        // 相机不可用：放弃续传讲解
                        explainWanted.set(false)
                        _state.value = _state.value.copy(explaining = false)
                    } else {
                        // explainAck is cleared so the loop waits for this new session's
                        // vision_explain_ack before it sends frames.
                        explainAck.set(false)
                        socket?.sendVisionExplain("start", explainLanguage)
                        startExplainLoop()
                        Log.i(TAG, "explain auto-resume after reconnect (v3 loop)")
                    }
                }
            }
            "stt" -> {
                val text = json.optString("text")
                // 以 "%" 开头的识别结果不显示
                if (text.isNotEmpty() && !text.startsWith("%")) appendSubtitle(text, true)
            }
            "tts" -> when (json.optString("state")) {
                "start" -> {
                    // Starts the 30 s window that isSpeakingNow() measures against
                    // SPEAK_GUARD_MAX_MS.
                    speakStartedAt = System.currentTimeMillis()
                    _state.value = _state.value.copy(speaking = true)
                }
                "stop" -> {
                    // The bubble is closed before the queue is dropped, so no waiting sentence
                    // shows up after the stop.
                    finishKtv()
                    clearPendingLines()
                    speakStartedAt = 0L
                    audio?.flush() // 掐掉还没播完的音频
                    avatar?.setTalking(false, 0f) // 停说话嘴型
                    _state.value = _state.value.copy(speaking = false)
                }
                "sentence_start" -> {
                    // 讲解中或讲解流未结束时，讲解文本走 vision_stream，不再按句入队
                    val streaming = explainWanted.get() || streamReqId != null
                    // Empty text is skipped too. Each accepted line records the frames written so
                    // far, so it appears only when playback reaches that point.
                    json.optString("text").takeIf { s -> s.isNotEmpty() && !streaming }?.let { line -> enqueueLine(line) }
                }
            }
            "mcp" -> {
                // A message without a payload object is ignored.
                val payload = json.optJSONObject("payload") ?: return
                // Runs in a coroutine so that suspending tools, such as the photo tool, do not
                // block message handling; a null reply sends nothing.
                scope.launch { mcp?.handle(payload)?.let { reply -> socket?.sendMcp(reply) } }
            }
            "vision_capture" -> {
                // 本地讲解循环在跑时，忽略服务端的拍照请求
                if (explainWanted.get() && explainLoopJob?.isActive == true) {
                    Log.d(TAG, "vision_capture ignored: local explain loop active")
                    return
                }
                val id = json.optString("id")
                val phase = json.optString("phase", "first")
                val language = json.optString("language", "zh")
                // Server values are clamped, so frames 5 becomes 3 and gap_ms 50 becomes 200.
                // Missing fields default to 1 frame and 700 ms.
                val frames = json.optInt("frames", 1).coerceIn(1, 3)
                val gapMs = json.optLong("gap_ms", 700L).coerceIn(200L, 3000L)
                // The capture runs on IO, off the main thread that handles messages.
                scope.launch(Dispatchers.IO) { requestVisionExplain(id, phase, language, frames, gapMs) }
            }
            "vision_stream" -> {
                // 只接收当前讲解请求的流，其他 id 丢弃
                val id = json.optString("id")
                // A null streamReqId matches no id, because optString returns an empty string
                // rather than null.
                if (id != streamReqId) return
                val delta = json.optString("delta", "")
                val done = json.optBoolean("done", false)
                val srcLang = json.optString("language", "zh")
                // has_change has three states. An absent field gives null, so only an explicit
                // false counts as no change.
                val outcome = if (json.has("has_change")) json.optBoolean("has_change") else null
                if (done) {
                    // For example, done with has_change false, or done before any delta, removes a
                    // blank speaking bubble; otherwise the bubble is closed with its full text.
                    if (outcome == false || !streamSeenDelta) {
                        // 没有变化或没收到正文：清掉空气泡
                        clearEmptyExplainSubtitle()
                    } else {
                        finishKtv()
                    }
                    if (id == streamReqId) streamReqId = null
                    // Marks the reply to the previous explain frame as finished.
                    explainInFlight.set(false)
                } else if (delta.isNotEmpty()) {
                    if (!streamSeenDelta) {
                        streamSeenDelta = true
                        // 第一个 delta 到达时先收口上一条气泡
                        finishKtv()
                    }
                    // 增量累加到同一气泡
                    appendStreamingSubtitle(delta)
                }
            }
            "vision_result" -> {
                val id = json.optString("id")
                // The waiter is removed before the prefix check, so a late or duplicate result for
                // the same id finds nothing.
                val waiter = visionWaiters.remove(id)
                // ex_v3_ ids come from sendExplainFrame() and sendMotionClip(). Neither registers
                // a waiter, so this branch mainly clears the stream and in-flight state.
                if (id.startsWith("ex_v3_")) {
                    // explain v3 结果：内容已由 vision_stream 显示，这里只放行下一帧
                    if (json.optBoolean("success", false)) {
                        waiter?.complete(json.optString("text", ""))
                    } else {
                        waiter?.completeExceptionally(RuntimeException(json.optString("error", "vision_failed")))
                    }
                    if (id == streamReqId) streamReqId = null
                    explainInFlight.set(false)
                    return
                }
                // A vq_ id or an explain-capture id whose waiter has already timed out and been
                // removed ends here.
                if (waiter == null) return
                if (json.optBoolean("success", false)) {
                    // An explain result that reports a change and is in a language other than zh
                    // is shown as a new speaking bubble; a zh result is not shown by this branch.
                    if (json.optString("mode") == "explain" && json.optBoolean("has_change", false)) {
                        val text = json.optString("text", "")
                        val language = json.optString("language", "zh")
                        if (text.isNotBlank() && language != "zh") appendSpeakingSubtitle(text)
                    }
                    // Completing the waiter wakes the coroutine awaiting in requestVision() or
                    // requestVisionExplain().
                    waiter.complete(json.optString("text", ""))
                } else {
                    waiter.completeExceptionally(RuntimeException(json.optString("error", "vision_failed")))
                }
            }
            "memwire_ack" -> Log.d(TAG, "memwire ack: $json")
            "llm" -> {
                // An empty emotion leaves both the state and the avatar unchanged.
                val emo = json.optString("emotion", "")
                if (emo.isNotEmpty()) {
                    _state.value = _state.value.copy(emotion = emo)
                    avatar?.setEmotion(emo)
                }
                return
            }
            "alarm_sync" -> {
                // 服务端闹钟全量表，同步到本地
                val arr = json.optJSONArray("alarms") ?: return
                // Entries that are not objects or that have an empty time are skipped. A missing
                // label defaults to 起床 and a missing repeat defaults to once.
                val items = (0 until arr.length()).mapNotNull { i ->
                    val o = arr.optJSONObject(i) ?: return@mapNotNull null
                    val time = o.optString("time", "").ifEmpty { return@mapNotNull null }
                    AlarmScheduler.Item(
                        o.optString("id", ""),
                        time,
                        o.optString("label", "起床"),
                        o.optString("repeat", "once"),
                    )
                }
                // The filtered list is handed over whole, even when it is empty.
                appContext?.let { AlarmScheduler.sync(it, items) }
                return
            }
            "vision_explain_ack" -> {
                // 服务端确认讲解是否在跑；active=false 时按钮回弹
                val active = json.optBoolean("active", false)
                // The language is kept for later start commands and frames, and only changes when
                // the ack carries one.
                if (json.has("language")) explainLanguage = json.optString("language", "zh")
                explainAck.set(active)
                if (!active) explainInFlight.set(false)
                // getAndSet records whether explain was wanted before this ack. Only a change from
                // false to true starts the loop, and only a change from true to false stops it; a
                // repeated ack just updates the flags.
                val was = explainWanted.getAndSet(active)
                _state.value = _state.value.copy(explaining = active)
                // 仅真正新进入讲解且本地循环未在跑时才起循环
                if (active && !was) {
                    // The loop also needs an open or openable camera; if it has none, explaining
                    // is shown as on but no frames are pushed.
                    if ((explainLoopJob?.isActive != true) && (CameraHub.isOpen() || CameraHub.ensureOpen())) {
                        startExplainLoop()
                    }
                } else if (!active && was) {
                    stopExplainLoop()
                }
                // The error notice only appears when the server refuses to start.
                if (!active && json.has("error")) notify("讲解启动失败：" + json.optString("error"))
            }
            "tool_call" -> {
                val display = json.optString("display")
                if (display.isNotEmpty()) showToolHint(display)
            }
            "role_applied" -> {
                val role = json.optString("role", "")
                if (role.isNotEmpty()) notify("角色已生效：$role")
            }
            "iot" -> Log.d(TAG, "iot ignored")
            "ping" -> socket?.sendPong()
            else -> Log.d(TAG, "unhandled type: ${json.optString("type")}")
        }
    }

    private fun appendSubtitle(text: String, fromUser: Boolean) {
        // The user line is added with spoken equal to its length, so it appears in full at once.
        val next = trimSubtitles(_state.value.subtitles + Subtitle(text, fromUser))
        _state.value = _state.value.copy(subtitles = next)
    }

    /** 新起一条正在说的 AI 气泡，并开始逐字显示 */
    internal fun appendSpeakingSubtitle(text: String) {
        finishKtv()
        // spoken 0 with speaking true makes startKtv() reveal the text one character every 160 ms,
        // so a 10-character line takes about 1.6 s.
        val subtitle = Subtitle(text, false, 0, true)
        _state.value = _state.value.copy(subtitles = trimSubtitles(_state.value.subtitles + subtitle))
        startKtv()
    }

    /**
     * Streamed text is shown at once: spoken is set to the full length, so the karaoke ticker has
     * nothing to advance.
     */
    private fun appendStreamingSubtitle(delta: String) {
        // 找最近一条正在说的 AI 气泡追加 delta，没有则另起一条
        val list = _state.value.subtitles.toMutableList()
        val idx = list.indexOfLast { !it.fromUser && it.speaking }
        if (idx >= 0) {
            val s = list[idx]
            val txt = s.text + delta
            list[idx] = s.copy(text = txt, spoken = txt.length)
        } else {
            list.add(Subtitle(delta, false, delta.length, true))
        }
        _state.value = _state.value.copy(subtitles = trimSubtitles(list))
    }

    /** 讲解流结束但没有内容时，移除空的 AI 气泡 */
    private fun clearEmptyExplainSubtitle() {
        val list = _state.value.subtitles.toMutableList()
        val idx = list.indexOfLast { !it.fromUser && it.speaking }
        // Only a blank bubble is removed; a speaking bubble that already has text stays as it is.
        if (idx >= 0 && list[idx].text.isBlank()) {
            list.removeAt(idx)
            _state.value = _state.value.copy(subtitles = list)
        }
    }

    /**
     * Each tick advances the newest speaking bubble by one character. Once that bubble is fully
     * shown, the loop keeps polling every 160 ms until no bubble is speaking or the job is
     * cancelled.
     */
    private fun startKtv() {
        ktvJob?.cancel()
        // 逐字推进正在说的气泡的 spoken
        ktvJob = scope.launch {
            while (true) {
                val list = _state.value.subtitles
                val idx = list.indexOfLast { it.speaking }
                if (idx < 0) break
                val cur = list[idx]
                if (cur.spoken < cur.text.length) {
                    val next = list.toMutableList()
                    next[idx] = cur.copy(spoken = cur.spoken + 1)
                    _state.value = _state.value.copy(subtitles = next)
                }
                delay(KTV_CHAR_MS)
            }
        }
    }

    /** 收口正在说的气泡：整段显示并结束 speaking */
    private fun finishKtv() {
        // The ticker is cancelled before the bubble is rewritten, so it cannot later write a
        // partial count over the closed bubble.
        ktvJob?.cancel()
        ktvJob = null
        val list = _state.value.subtitles
        val idx = list.indexOfLast { it.speaking }
        if (idx >= 0) {
            val mutable = list.toMutableList()
            mutable[idx] = mutable[idx].copy(spoken = mutable[idx].text.length, speaking = false)
            _state.value = _state.value.copy(subtitles = mutable)
        }
    }

    /**
     * Keeps the newest 40 entries; a list of 41 loses its oldest one.
     */
    private fun trimSubtitles(list: List<Subtitle>): List<Subtitle> =
        if (list.size > 40) list.takeLast(40) else list

    fun clearPhoto() {
        _state.value = _state.value.copy(photo = null, photoText = null, photoBusy = false)
    }

    // ========== 用户动作 ==========

    /** 轮换到下一个角色 */
    fun cycleRole() {
        scope.launch { RoleCycler() }
    }

    /**
     * The fetch runs on IO and the caller suspends until it returns.
     */
    internal suspend fun fetchRoles(): List<RoleItem> = withContext(Dispatchers.IO) {
        RoleListFetcher()
    }

    /** 开/停麦；AI 说话中开麦会先打断 */
    fun toggleListen() {
        // The state is read once. The stop branch copies that snapshot, while the start branch
        // re-reads the state because abort() may have changed speaking.
        val s = _state.value
        if (s.listening) {
            socket?.sendListen("stop")
            audio?.stopCapture()
            _state.value = s.copy(listening = false)
        } else {
            if (s.speaking) abort()
            socket?.sendListen("start")
            audio?.startCapture()
            _state.value = _state.value.copy(listening = true)
        }
    }

    /**
     * 开/停讲解。服务端回 {type:"vision_explain_ack",active} 确认。
     */
    fun toggleExplain() {
        // Turning explain on requires an open or openable camera. Local state only changes when
        // the socket accepts the command, so a failed send leaves the button as it was.
        val s = _state.value
        val next = !s.explaining
        if (next && !CameraHub.isOpen() && !CameraHub.ensureOpen()) {
            notify("请先打开摄像头"); return
        }
        val cmd = if (next) "start" else "stop"
        // Cleared on both start and stop, so a new ack from the server is needed.
        explainAck.set(false)
        // A null socket counts as a failed send.
        val ok = socket?.sendVisionExplain(cmd) == true
        if (ok) {
            explainWanted.set(next)
            _state.value = _state.value.copy(explaining = next)
            if (next) startExplainLoop() else stopExplainLoop()
        } else {
            notify("连接未建立，无法讲解")
        }
    }

    /**
     * explain v3 本地推送循环（[explainLoop]）：等服务端确认后先发首帧，
     * 之后优先送动作短片，否则送画面变化区域。
     */
    private fun startExplainLoop() {
        // Any earlier loop is cancelled first, so only one loop job is kept, and it starts with no
        // frame in flight and explain detection switched off.
        explainLoopJob?.cancel()
        explainInFlight.set(false)
        CameraHub.setExplainDetect(false)
        explainLoopJob = scope.launch(Dispatchers.IO) { explainLoop() }
    }

    /**
     * Clearing streamReqId makes any further vision_stream chunks for the old request be
     * discarded. Both flags are reset so a restarted loop starts with no frame in flight and no
     * ack.
     */
    internal fun stopExplainLoop() {
        explainLoopJob?.cancel()
        explainLoopJob = null
        CameraHub.setExplainDetect(false)
        streamReqId = null
        explainInFlight.set(false)
        explainAck.set(false)
    }

    /** explain v3 送一帧：region 为空时发整帧分析图，否则发变化区域。 */
    internal suspend fun sendExplainFrame(phase: String, region: JSONObject?) {
        // Full frames, region frames and motion clips share this lock, so only one explain upload
        // is in progress at a time.
        explainSendMutex.withLock {
            val s = socket ?: return
            // The region JSON is turned back into a ChangeBox, with at defaulting to 0. A null
            // capture skips this tick without marking anything in flight.
            val jpeg = if (region == null) CameraHub.captureAnalysisJpeg() else {
                CameraHub.captureChangeRegion(CameraHub.ChangeBox(
                    region.optDouble("x").toFloat(), region.optDouble("y").toFloat(),
                    region.optDouble("w").toFloat(), region.optDouble("h").toFloat(),
                    region.optDouble("ratio").toFloat(), region.optLong("at", 0L)))
            } ?: run { Log.d(TAG, "explain frame unavailable ($phase), skip"); return }
            val b64 = withContext(Dispatchers.IO) { Base64.encodeToString(jpeg, Base64.NO_WRAP) }
            // 900,000 base64 characters is about 675,000 JPEG bytes, since base64 turns every 3
            // bytes into 4 characters.
            if (b64.length > 900_000) { Log.w(TAG, "explain image too large: ${b64.length}"); return }
            // The ex_v3_ prefix is what vision_result uses to route the reply; the id also carries
            // the phase and the send time in milliseconds.
            val id = "ex_v3_${phase}_${System.currentTimeMillis()}"
            // 发送前就位，回包可能很快到达
            streamReqId = id; streamSeenDelta = false; lastExplainSendAt = System.currentTimeMillis()
            explainInFlight.set(true); explainInFlightAt = System.currentTimeMillis()
            val okSend = s.sendVisionQuery(id, "", b64, "explain", phase, explainLanguage, region, true)
            // Roll back the in-flight state so a failed send does not block the loop until the 15
            // s guard expires.
            if (!okSend) { explainInFlight.set(false); streamReqId = null; Log.w(TAG, "explain send failed: phase=$phase"); return }
            // Frames other than the first tell CameraHub that the current change was sent and
            // record the time used for the change-upload gap.
            if (phase != "first") { CameraHub.acceptChange(); lastChangeExplainAt = System.currentTimeMillis() }
            Log.d(TAG, "explain sent: phase=$phase region=${region != null} bytes=${jpeg.size}")
        }
    }

    /** 短动作连播：所有帧转 base64 后一次发送，与单帧共用串行锁。 */
    internal suspend fun sendMotionClip(frames: List<ByteArray>) {
        explainSendMutex.withLock {
            val s = socket ?: return
            // All frames are encoded before the size check. A clip over 1,200,000 base64
            // characters in total, about 900,000 JPEG bytes, is dropped whole rather than trimmed.
            val b64 = withContext(Dispatchers.IO) { frames.map { Base64.encodeToString(it, Base64.NO_WRAP) } }
            val total = b64.sumOf { it.length }
            if (total > 1_200_000) { Log.w(TAG, "motion clip too large: $total, drop"); return }
            val id = "ex_v3_motion_${System.currentTimeMillis()}"
            // Unlike a single frame, a motion clip updates lastChangeExplainAt and always calls
            // acceptChange() after a successful send.
            streamReqId = id; streamSeenDelta = false; lastChangeExplainAt = System.currentTimeMillis()
            explainInFlight.set(true); explainInFlightAt = System.currentTimeMillis()
            val ok = s.sendVisionMotion(id, b64, explainLanguage)
            if (!ok) { explainInFlight.set(false); streamReqId = null; Log.w(TAG, "motion send failed"); return }
            CameraHub.acceptChange()
            Log.d(TAG, "motion sent: frames=${frames.size} b64=$total")
        }
    }

    /**
     * The local stop happens even with no socket, and it repeats the steps of a server tts stop:
     * queue dropped, bubble closed, audio flushed, mouth closed.
     */
    fun abort() {
        socket?.sendAbort()
        clearPendingLines() // 打断：旁白排队立即丢弃
        finishKtv() // 打断：当前气泡收口
        audio?.flush() // 掐掉还没播完的音频
        avatar?.setTalking(false, 0f)
        _state.value = _state.value.copy(speaking = false)
    }

    /** 切换静音：静音时上行音频丢弃 */
    fun toggleMute() {
        // Only the UiState flag changes. The send callback of the audio engine reads it for every
        // frame, so the effect is immediate. Playback mute is the separate settings.muted switch.
        val next = !_state.value.muted
        _state.value = _state.value.copy(muted = next)
        notify(if (next) "已静音（上行丢弃，服务端听不到）" else "已取消静音")
    }

    // ========== 本地唤醒词 ==========
    fun startWakeWord(context: Context) {
        // Stores the application context, so openOnce() and disconnect() can use it even when
        // connect() was never called.
        appContext = context.applicationContext
        if (wake?.isRunning == true) return
        if (wake == null) wake = WakeWordDetector(context.applicationContext)
        // A missing detector counts as not started, and the wake flag in the UI follows the start
        // result.
        val ok = wake?.start(WakeWordHandler, WakeWordLevel) ?: false
        _state.value = _state.value.copy(wakeListening = ok)
        if (ok) notify("待机中，说「小智小智」唤醒我")
    }

    fun stopWakeWord() {
        wake?.stop()
        _state.value = _state.value.copy(wakeListening = false, micLevel = 0f)
    }

    /** 彻底断开（用户主动），不重连，清气泡。 */
    fun disconnect() {
        // userClosed is set first, so a failure callback during teardown does not schedule a
        // reconnect.
        userClosed = true
        AlarmRuntime.sessionConnected = false
        // 断开时停掉讲解循环
        stopExplainLoop()
        explainWanted.set(false)
        clearPendingLines()
        reconnectJob?.cancel(); timerJob?.cancel(); ktvJob?.cancel()
        // The stop message is sent before teardownSocket() closes the socket and sets it to null.
        socket?.sendListen("stop")
        teardownSocket()
        _state.value = _state.value.copy(
            connection = "待机中", connected = false, subtitles = emptyList(),
            listening = false, speaking = false, callDurationSec = 0L, micLevel = 0f,
        )
        // 设置开了唤醒词则回到待机监听
        if (settings.wakeWord) appContext?.let { startWakeWord(it) }
    }

    // ========== 面板操作 ==========
    /** 循环切到下一个内置 Live2D 模型 */
    fun switchAvatarModel() {
        val models = listOf("hiyori", "natori")
        // For example, hiyori is index 0, so the next model is natori; from natori, (1 + 1) % 2 =
        // 0 goes back to hiyori.
        val cur = models.indexOf(currentModel).coerceAtLeast(0)
        currentModel = models[(cur + 1) % models.size]
        avatar?.setModel(currentModel)
        notify("已切换模型：$currentModel")
    }

    fun switchBackground() {
        bgIndex += 1
        avatar?.setBackground(bgIndex)
        notify("已切换背景 #$bgIndex")
    }

    /**
     * The newest message replaces any notice still on screen.
     */
    fun notify(msg: String) {
        _state.value = _state.value.copy(notice = msg)
        noticeJob?.cancel()
        noticeJob = scope.launch {
            delay(3_000L)
            clearNotice()
        }
    }

    /** 旁白入队：记下入队时已写入的音频帧数与时刻 */
    private fun enqueueLine(text: String) {
        // writtenFrames is how much audio had been queued when the line arrived. With no audio
        // engine, the line is tagged with frame 0.
        val line = PendingLine(text, audio?.writtenFrames ?: 0L, System.currentTimeMillis())
        pendingLines.addLast(line)
        pendingLineCount = pendingLines.size
        startLinePump()
    }

    /** 等音频播到某行的起始帧后再显示该行 */
    private fun startLinePump() {
        // Only launches a pump when none is active; a running pump serves lines added to the queue
        // later.
        if (linePump?.isActive == true) return
        linePump = scope.launch { linePump() }
    }

    /** 清空旁白排队 + 停循环 */
    private fun clearPendingLines() {
        pendingLines.clear()
        pendingLineCount = 0
        linePump?.cancel()
        linePump = null
    }

    /** 是否仍在播报：有排队旁白，或 speaking 且未超过安全阀时长 */
    internal fun isSpeakingNow(): Boolean {
        // Queued lines count as speaking whatever the flag says. For example, with speaking set 31
        // s after tts start the result is false, and at 29 s it is true.
        if (pendingLineCount > 0) return true
        if (!_state.value.speaking) return false
        val started = speakStartedAt
        return !(started != 0L && System.currentTimeMillis() - started >= SPEAK_GUARD_MAX_MS)
    }

    fun logSubtitleState() {
        val s = _state.value
        val lines = s.subtitles.takeLast(3).joinToString(" | ") {
            "${if (it.fromUser) "U" else "A"}:${it.spoken}/${it.text.length}"
        }
        Log.d(TAG, "subs=${s.subtitles.size} pending=${pendingLines.size} pos=${audio?.playPositionFrames ?: 0L}" +
            " head=${audio?.playedFrames ?: 0L} wr=${audio?.writtenFrames ?: 0L} :: $lines")
    }

    fun showToolHint(text: String) {
        // Each new hint replaces the old one and restarts the 2 s timer.
        _state.value = _state.value.copy(toolHint = text)
        toolHintJob?.cancel()
        toolHintJob = scope.launch {
            delay(2_000L)
            _state.value = _state.value.copy(toolHint = null)
        }
    }

    fun clearNotice() {
        _state.value = _state.value.copy(notice = null)
    }

    /**
     * Model, background and playback mute take effect on the live objects at once. Connection
     * values are only read when connecting, which is why the notice mentions reconnecting.
     */
    fun applySettings(s: AidoSettings) {
        settings = s
        // An empty model name keeps the current model.
        if (s.avatarModel.isNotEmpty()) avatar?.setModel(s.avatarModel)
        avatar?.setBackground(s.backgroundIndex)
        audio?.setMuted(s.muted)
        notify("设置已保存" + (if (socket != null) "（连接参数重连后生效）" else ""))
    }

    // ========== 视觉 ==========
    private suspend fun requestVision(question: String, jpeg: ByteArray, timeoutMs: Long = 25_000L): String? {
        // The mutex lets only one vision query wait at a time. The waiter is registered before
        // sending because the reply can arrive before the await starts, and finally removes it on
        // every exit, including the timeout, which gives null after 25 s by default.
        visionMutex.withLock {
            val s = socket ?: return null
            val id = "vq_${visionSeq.incrementAndGet()}"
            val waiter = CompletableDeferred<String>()
            visionWaiters[id] = waiter
            try {
                val b64 = withContext(Dispatchers.IO) { Base64.encodeToString(jpeg, Base64.NO_WRAP) }
                if (b64.length > 900_000) {
                    Log.w(TAG, "vision image too large: ${b64.length}")
                    return null
                }
                if (!s.sendVisionQuery(id, question, b64)) return null
                return withTimeoutOrNull(timeoutMs) { waiter.await() }
            } catch (e: Throwable) {
                Log.w(TAG, "vision query failed", e)
                return null
            } finally {
                visionWaiters.remove(id)
            }
        }
    }

    /** 服务端请求的讲解拍照：连拍 frames 帧，每帧发送后最多等 2s 回复 */
    internal suspend fun requestVisionExplain(reqId: String, phase: String, language: String, frames: Int, gapMs: Long) {
        // The explain capture needs the camera; without it the whole request is skipped.
        if (!CameraHub.isOpen() && !CameraHub.ensureOpen()) {
            Log.w(TAG, "explain capture skipped: camera not open")
            return
        }
        for (i in 0 until frames) {
            // If another capture holds the flag, this frame is skipped and the loop still waits
            // the gap before trying the next one.
            if (!explainBusy.compareAndSet(false, true)) {
                Log.d(TAG, "explain capture skipped: previous frame still capturing")
                continue
            }
            // With reqId abc and 3 frames, the ids sent are abc, abc_1 and abc_2.
            val id = if (i == 0) reqId else "${reqId}_$i"
            val waiter = CompletableDeferred<String>()
            var sent = false
            try {
                val jpeg = CameraHub.captureAnalysisJpeg()
                if (jpeg == null) {
                    Log.d(TAG, "explain capture: no analysis frame, skip this tick")
                    // continue still runs finally, which releases the busy flag, but it also skips
                    // the gap delay for this frame.
                    continue
                }
                val b64 = withContext(Dispatchers.IO) { Base64.encodeToString(jpeg, Base64.NO_WRAP) }
                if (b64.length > 900_000) {
                    Log.w(TAG, "explain image too large: ${b64.length}")
                    continue
                }
                val s = socket ?: continue
                // The waiter is registered just before sending so a fast reply finds it, and it is
                // removed again if the send fails.
                visionWaiters[id] = waiter
                sent = s.sendVisionQuery(id, "", b64, "explain", phase, language)
                if (!sent) visionWaiters.remove(id)
            } catch (e: Throwable) {
                Log.w(TAG, "explain capture failed", e)
            } finally {
                explainBusy.set(false)
            }
            if (sent) {
                try {
                    // Waits at most 2 s per frame; a timeout moves on to the next frame.
                    withTimeoutOrNull(2_000L) { waiter.await() }
                } catch (e: Throwable) {
                    Log.w(TAG, "explain reply wait failed", e)
                } finally {
                    visionWaiters.remove(id)
                }
            }
            // There is no delay after the last frame.
            if (i < frames - 1) delay(gapMs)
        }
    }

    internal suspend fun analyzeSceneLive(question: String = "这张照片里有什么？请用一句中文回答，不超过40个字。"): String? {
        // The result of ensureOpen() is not checked. If there is still no frame,
        // captureSceneJpeg() returning null ends the call with null.
        if (!CameraHub.isOpen()) CameraHub.ensureOpen()
        val jpeg = CameraHub.captureSceneJpeg() ?: return null
        sendFrameDiagOnce(jpeg)
        return requestVision(question, jpeg)
    }

    /** 首帧诊断：只记录一次画面尺寸 */
    private fun sendFrameDiagOnce(jpeg: ByteArray) {
        if (!frameDiagSent.compareAndSet(false, true)) return
        scope.launch(Dispatchers.IO) {
            // inJustDecodeBounds reads only the width and height, without allocating pixels.
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, opts)
            Log.i(TAG, "frame diag: ${opts.outWidth}x${opts.outHeight} bytes=${jpeg.size}")
        }
    }

    /** 实时画面描述：复用在途请求，2.5s 内复用上次结果 */
    suspend fun sceneInfoLive(): String {
        val fallback = "画面分析失败或超时，请再试一次"
        // There are three paths: join a running analysis, return a cached answer younger than 2.5
        // s, or start a new one. For example, a call 1.2 s after a success returns the same text,
        // while a call at 3 s starts a new capture.
        val inFlight = sceneInFlight
        if (inFlight != null && inFlight.isActive) return inFlight.await() ?: fallback
        val last = lastSceneText
        if (last != null && System.currentTimeMillis() - lastSceneAt < 2500L) return last
        // Runs on the session scope, so the shared request goes on even if the first caller is
        // cancelled.
        val d = scope.async { analyzeSceneLive() }
        sceneInFlight = d
        val text = d.await()
        // A failed analysis is not cached, so the next call tries again.
        if (text != null) {
            lastSceneText = text
            lastSceneAt = System.currentTimeMillis()
        }
        return text ?: fallback
    }

    internal suspend fun takePhotoAndAnalyze(question: String?): String {
        // The old photo is cleared and busy is shown first. The code then tries a photo capture,
        // then a new frame within 1.5 s, then the latest preview frame, in that order.
        _state.value = _state.value.copy(photo = null, photoText = null, photoBusy = true)
        if (!CameraHub.isOpen()) CameraHub.ensureOpen()
        CameraHub.requestFresh()
        val jpeg = CameraHub.takePhoto() ?: CameraHub.awaitFrame(1500L) ?: CameraHub.latestFrame()
        if (jpeg == null) {
            _state.value = _state.value.copy(photoText = "拍照失败：相机还没准备好", photoBusy = false)
            return "拍照失败：相机还没准备好"
        }
        // The downscaled copy is the one saved, shown and sent for analysis.
        val small = CameraHub.downscale(jpeg)
        savePhoto(small)
        _state.value = _state.value.copy(photo = small, photoBusy = true)
        val q = question?.takeIf { it.isNotBlank() }
            ?: "这张照片里有什么？请用一两句中文回答；有人就说明人数和位置，有文字就读出来。"
        // photoBusy stays true until the vision reply or its timeout.
        val answer = requestVision(q, small)
        if (answer != null) {
            _state.value = _state.value.copy(photoText = answer, photoBusy = false)
        } else {
            _state.value = _state.value.copy(photoText = "识别失败（视觉模型不可用）", photoBusy = false)
        }
        return answer ?: "照片已经拍好了，但视觉分析暂时不可用"
    }

    /**
     * Errors are logged only, so a failed save does not stop the analysis.
     */
    private fun savePhoto(jpeg: ByteArray) {
        try {
            val ctx = appContext ?: return
            val dir = File(ctx.filesDir, "photos")
            dir.mkdirs()
            // Named by millisecond time under the app's private files directory.
            val file = File(dir, "photo_${System.currentTimeMillis()}.jpg")
            file.writeBytes(jpeg)
            notify("已保存照片 ${file.name}")
        } catch (e: Throwable) {
            Log.w(TAG, "save photo failed", e)
        }
    }

    /**
     * Returns user-facing text for the tool reply; unknown actions echo the action name back.
     */
    internal fun handleCameraTool(action: String): String = when (action) {
        "on", "open" -> if (CameraHub.ensureOpen()) "摄像头已打开" else "摄像头打开失败，检查相机权限"
        "off", "close" -> {
            CameraHub.close()
            "摄像头已关闭"
        }
        "switch", "flip" -> if (CameraHub.switchLens()) {
            "已切换到" + (if (CameraHub.isFront()) "前置" else "后置") + "摄像头"
        } else {
            "切换失败：相机还没准备好"
        }
        else -> "不支持的相机操作：$action"
    }

    /**
     * Increments before returning, so the first value is 1.
     */
    fun nextDeviceSeq(): Long {
        deviceSeq += 1L
        return deviceSeq
    }

    /** 麦克风音量：节流 70ms，低于噪声门限视为 0（AI 说话时门限更高） */
    internal fun pushMicLevel(rms: Float) {
        // For example, rms 0.05 shows as 0 while the AI is speaking (below 0.12) but as 0.05 when
        // it is not. Values above 1 are clamped, and calls within 70 ms of the last update are
        // dropped.
        val now = System.currentTimeMillis()
        if (now - micEmitAt < 70L) return
        micEmitAt = now
        val threshold = if (_state.value.speaking) 0.12f else 0.02f
        val level = if (rms < threshold) 0f else rms.coerceIn(0f, 1f)
        _state.value = _state.value.copy(micLevel = level)
    }

    /** 播放音量驱动嘴型：节流 90ms */
    internal fun pushPlayLevel(rms: Float) {
        // When not speaking, the mouth is closed on every call, without throttling, so playback
        // after a stop does not move it.
        if (!_state.value.speaking) {
            avatar?.setTalking(false, 0f)
            return
        }
        val now = System.currentTimeMillis()
        if (now - playEmitAt < 90L) return
        playEmitAt = now
        avatar?.setTalking(true, rms.coerceIn(0f, 1f))
    }

    private fun startTimer() {
        timerJob?.cancel()
        timerJob = scope.launch {
            while (true) {
                // The value is recomputed from connectedAtMs on each tick instead of being
                // incremented, so a late tick does not make the count drift.
                _state.value = _state.value.copy(callDurationSec = (System.currentTimeMillis() - connectedAtMs) / 1000L)
                delay(1_000L)
            }
        }
    }

    /** 退避重连：3/6/12/24/30 秒 */
    internal fun scheduleReconnect(reason: String) {
        // Returns early after a user disconnect.
        if (userClosed) return
        // Tearing down first leaves socket null, so the next openOnce() builds new objects and
        // connect() no longer sees a live connection.
        teardownSocket()
        timerJob?.cancel()
        // With attempt at 0, 1, 2, 3 and 4 or more, the waits are 3, 6, 12, 24 and 30 s. attempt
        // is reset to 0 in connect() and when a socket opens.
        val delaySec = intArrayOf(3, 6, 12, 24, 30)[attempt.coerceAtMost(4)]
        attempt++
        _state.value = _state.value.copy(
            connection = "重连中 ${delaySec}s", connected = false, listening = false, speaking = false,
        )
        reconnectJob?.cancel()
        reconnectJob = scope.launch {
            delay(delaySec * 1000L)
            openOnce()
        }
    }

    /**
     * The error message stays in the state until the next openOnce() clears it.
     */
    internal fun onFailure(message: String) {
        _state.value = _state.value.copy(connection = "连接失败", connected = false, error = message)
        scheduleReconnect(message)
    }

    /**
     * The socket is closed first, then the audio engine, then the codec the engine was built on.
     * Each field is set to null, so later calls through ?. do nothing.
     */
    private fun teardownSocket() {
        socket?.close()
        socket = null
        audio?.release()
        audio = null
        opus?.close()
        opus = null
    }
}
