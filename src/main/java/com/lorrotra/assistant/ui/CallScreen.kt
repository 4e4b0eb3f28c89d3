/*
 * Draws the call screen in Compose. A full-size AndroidView hosts the avatar's WebView, and a
 * column over it holds the top bar, the banners, the camera bubble, the subtitles and a row of
 * controls. A photo card sits in the center while a photo is pending or shown. Effects are keyed:
 * the avatar attachment follows avatarView, and the stats hook and camera opening follow
 * settings.cameraEnabled. The camera bubble decodes a fresh frame only when its Stats value
 * changes.
 */
package com.lorrotra.assistant.ui

import android.graphics.BitmapFactory
import android.view.ViewGroup
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.PanTool
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.lorrotra.assistant.avatar.AvatarView
import com.lorrotra.assistant.camera.CameraHub
import com.lorrotra.assistant.session.AidoSession
import com.lorrotra.assistant.settings.AidoSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Colors are ARGB hex; the panels and bubbles use partial alpha so the avatar behind them stays
 * visible.
 */
private val Bg = Color(0xFF12151B)
private val Panel = Color(0xCC1C2129)
private val TextMain = Color(0xFFFFFFFF)
private val TextDim = Color(0xFFA3ACBA)
private val TextUnspoken = Color(0x73FFFFFF)
private val Accent = Color(0xFF0B7A55)
private val Danger = Color(0xFFC62828)
private val Warn = Color(0xFFB45309)
private val Active = Color(0xFF1D4ED8)
private val Off = Color(0xFF343B47)
private val UserBubble = Color(0xCC1D4ED8)
private val AiBubble = Color(0xCC1C2129)

/**
 * The call screen: the avatar fills the background and the call's state lies over it. Everything
 * shown comes from [state] and [settings]; each control hands its click to the session.
 */
@Composable
fun CallScreen(
    state: AidoSession.UiState,
    settings: AidoSettings,
    avatarView: AvatarView,
    onOpenSettings: () -> Unit,
    onOpenDiscovery: () -> Unit,
    onConnect: () -> Unit,
    onHangUp: () -> Unit,
    onAbort: () -> Unit,
    onToggleMute: () -> Unit,
    onToggleExplain: () -> Unit,
) {
    // 形象随本屏挂上，离开本屏时摘掉监听（视图本身由 MainContent 销毁）。
    DisposableEffect(avatarView) {
        // Runs again whenever a different avatarView instance is passed in.
        AidoSession.attachAvatar(avatarView)
        AvatarDetachDisposable()
    }

    // 摄像头预览开着时才挂帧统计并开镜头；关着时不占用 onStats。
    val stats = remember { mutableStateOf(CameraHub.Stats()) }
    // Turning the preview off disposes the effect that was installed when it was on.
    DisposableEffect(settings.cameraEnabled) {
        if (settings.cameraEnabled) {
            // onStats holds a single listener, so this replaces any callback set elsewhere.
            CameraHub.onStats = CameraStatsListener(stats)
            CameraStatsDisposable()
        } else {
            EmptyDisposable()
        }
    }
    // 开镜头会等相机回调，放到 IO 线程
    LaunchedEffect(settings.cameraEnabled) {
        // ensureOpen can block for seconds waiting on camera callbacks. Its result is ignored, and
        // the bubble shows its no-image text until a frame exists.
        if (settings.cameraEnabled) withContext(Dispatchers.IO) { CameraHub.ensureOpen() }
    }

    Box(Modifier.fillMaxSize().background(Bg)) {
        AndroidView(
            factory = {
                // 从设置/发现返回时还是同一个 WebView，先从旧容器摘下
                (avatarView.webView.parent as? ViewGroup)?.removeView(avatarView.webView)
                avatarView.webView
            },
            modifier = Modifier.fillMaxSize(),
        )

        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
            TopBar(state, onOpenSettings, onOpenDiscovery)
            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp), verticalAlignment = Alignment.Top) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Banners stack in this fixed order, and each appears only while its field is
                    // non-null.
                    state.activationCode?.let { Banner("激活码：$it", Warn) }
                    state.error?.let { Banner(it, Danger) }
                    state.notice?.let { Banner(it, Panel) }
                    state.toolHint?.let { Banner(it, Active) }
                }
                if (settings.cameraEnabled) CameraBubble(stats.value)
            }
            // The weighted spacer pushes the subtitles and controls to the bottom.
            Spacer(Modifier.weight(1f))
            Subtitles(state.subtitles)
            Controls(state, onConnect, onHangUp, onAbort, onToggleMute, onToggleExplain)
        }

        // The card stays up while photo bytes, the busy flag or the result text is present.
        if (state.photo != null || state.photoBusy || state.photoText != null) {
            PhotoCard(state, Modifier.align(Alignment.Center))
        }
    }
}

@Composable
private fun TopBar(state: AidoSession.UiState, onOpenSettings: () -> Unit, onOpenDiscovery: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            Modifier.clip(RoundedCornerShape(12.dp)).background(Panel).padding(horizontal = 12.dp, vertical = 6.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(8.dp).clip(RoundedCornerShape(4.dp)).background(if (state.connected) Color(0xFF34D399) else TextDim))
                Spacer(Modifier.width(6.dp))
                Text(state.connection, color = TextMain, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                if (state.connected) {
                    Spacer(Modifier.width(8.dp))
                    // Shows minutes and seconds, e.g. 125 s becomes 02:05; past 99 minutes the
                    // minutes grow to three digits.
                    Text("%02d:%02d".format(state.callDurationSec / 60, state.callDurationSec % 60), color = TextDim, fontSize = 13.sp)
                }
            }
            if (state.wakeListening) Text("唤醒待命：说「小智小智」", color = TextDim, fontSize = 11.sp)
        }
        Spacer(Modifier.weight(1f))
        SmallButton("设置", Icons.Filled.Settings, onOpenSettings)
        Spacer(Modifier.width(8.dp))
        SmallButton("发现", Icons.Filled.Explore, onOpenDiscovery)
    }
}

@Composable
private fun SmallButton(label: String, icon: ImageVector, onClick: () -> Unit) {
    Row(
        modifier = Modifier.clip(RoundedCornerShape(10.dp)).background(Panel).clickable { onClick() }
            .padding(horizontal = 10.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(16.dp), tint = TextMain)
        Spacer(Modifier.width(4.dp))
        Text(label, color = TextMain, fontSize = 12.sp)
    }
}

@Composable
private fun Banner(text: String, color: Color) {
    Box(Modifier.clip(RoundedCornerShape(10.dp)).background(color).padding(horizontal = 10.dp, vertical = 6.dp)) {
        Text(text, color = TextMain, fontSize = 12.sp)
    }
}

/**
 * User lines sit on the right, AI lines on the left; an AI line shows its spoken part lit and the
 * rest dim. The column follows the bottom unless the user has scrolled up.
 */
@Composable
private fun Subtitles(lines: List<AidoSession.Subtitle>) {
    val scroll = rememberScrollState()
    LaunchedEffect(scroll) {
        snapshotFlow(ScrollMaxReader(scroll)).collect(ScrollFollower(scroll))
    }
    Column(
        modifier = Modifier.fillMaxWidth().heightIn(max = 220.dp).verticalScroll(scroll).padding(horizontal = 12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        lines.forEach { line ->
            val lit = line.spoken.coerceIn(0, line.text.length)
            Box(Modifier.fillMaxWidth(), contentAlignment = if (line.fromUser) Alignment.CenterEnd else Alignment.CenterStart) {
                Column(
                    Modifier.clip(RoundedCornerShape(12.dp)).background(if (line.fromUser) UserBubble else AiBubble)
                        .padding(horizontal = 12.dp, vertical = 7.dp),
                ) {
                    line.speaker?.let { Text(it, color = TextDim, fontSize = 11.sp) }
                    Text(
                        buildAnnotatedString {
                            withStyle(SpanStyle(color = TextMain)) { append(line.text.substring(0, lit)) }
                            withStyle(SpanStyle(color = TextUnspoken)) { append(line.text.substring(lit)) }
                        },
                        fontSize = 15.sp,
                    )
                }
            }
        }
    }
}

@Composable
private fun PhotoCard(state: AidoSession.UiState, modifier: Modifier) {
    val photo = state.photo
    // Decoding is remembered per photo array; bytes that do not decode show no image, only the
    // text.
    val image = remember(photo) { photo?.let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() } }
    Column(
        modifier = modifier.width(260.dp).clip(RoundedCornerShape(16.dp)).background(Panel.copy(alpha = 1f)).padding(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("拍照", color = TextMain, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.weight(1f))
            SmallButton("关闭", Icons.Filled.Close, ClearPhotoAction)
        }
        image?.let {
            Spacer(Modifier.height(8.dp))
            Image(it, null, Modifier.fillMaxWidth().height(160.dp).clip(RoundedCornerShape(10.dp)), contentScale = ContentScale.Crop)
        }
        Spacer(Modifier.height(8.dp))
        // Until the result text arrives, a dimmed placeholder is shown.
        Text(state.photoText ?: "正在识别…", color = if (state.photoText != null) TextMain else TextDim, fontSize = 13.sp)
    }
}

/** The camera preview bubble: the newest frame, redrawn whenever new stats arrive, and those stats. */
@Composable
private fun CameraBubble(stats: CameraHub.Stats) {
    // Decodes a full-size JPEG from CameraHub during composition, once per distinct Stats value.
    val frame = remember(stats) { CameraHub.latestFrame()?.let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() } }
    Column(
        Modifier.padding(start = 8.dp).width(104.dp).clip(RoundedCornerShape(12.dp)).background(Panel).padding(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(Modifier.fillMaxWidth().height(130.dp).clip(RoundedCornerShape(9.dp)).background(Color.Black), contentAlignment = Alignment.Center) {
            if (frame != null) Image(frame, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            else Text("无画面", color = TextDim, fontSize = 11.sp)
        }
        // Two lines: frame size and total frame count, then fps to one decimal.
        Text("${stats.width}×${stats.height} · ${stats.frames}帧\n%.1f fps".format(stats.fps), color = TextDim, fontSize = 10.sp)
    }
}

@Composable
private fun Controls(
    state: AidoSession.UiState,
    onConnect: () -> Unit,
    onHangUp: () -> Unit,
    onAbort: () -> Unit,
    onToggleMute: () -> Unit,
    onToggleExplain: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Every control shares one weighted modifier, so all take equal width.
        val m = Modifier.weight(1f)
        if (state.connected) Control("挂断", Icons.Filled.CallEnd, true, Danger, onHangUp, m)
        else Control("接通", Icons.Filled.Call, true, Accent, onConnect, m)
        Control(
            if (state.listening) "收音中" else "已停麦",
            if (state.listening) Icons.Filled.Mic else Icons.Filled.MicOff,
            state.listening, Accent, { AidoSession.toggleListen() }, m,
        ) {
            // 麦克风音量条
            Box(Modifier.padding(top = 3.dp).width(30.dp).height(3.dp).clip(RoundedCornerShape(2.dp)).background(Color(0x40000000))) {
                // The level is clamped to 0..1 and fills that share of the 30 dp bar, e.g. 0.5
                // fills 15 dp.
                Box(Modifier.fillMaxHeight().fillMaxWidth(state.micLevel.coerceIn(0f, 1f)).background(TextMain))
            }
        }
        Control(
            if (state.muted) "已静音" else "静音",
            if (state.muted) Icons.AutoMirrored.Filled.VolumeOff else Icons.AutoMirrored.Filled.VolumeUp,
            state.muted, Warn, onToggleMute, m,
        )
        // Interrupting only means something while the AI speaks; otherwise the button does nothing.
        Control("打断", Icons.Filled.PanTool, state.speaking, Danger, if (state.speaking) onAbort else CallScreenNoOp, m)
        Control(if (state.explaining) "讲解中" else "讲解", Icons.Filled.Visibility, state.explaining, Active, onToggleExplain, m)
        // Always drawn in the off style, since it has no on state.
        Control("换角色", Icons.Filled.People, false, Active, CycleRoleAction, m)
    }
}

/** A control: icon over its word, in [onColor] when on and grey when off. */
@Composable
private fun Control(
    label: String,
    icon: ImageVector,
    on: Boolean,
    onColor: Color,
    onClick: () -> Unit,
    modifier: Modifier,
    extra: @Composable () -> Unit = {},
) {
    // Clipping before background and clickable keeps both the fill and the touch area inside the
    // rounded shape.
    Column(
        modifier = modifier.clip(RoundedCornerShape(14.dp)).background(if (on) onColor else Off).clickable { onClick() }
            .padding(vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, null, Modifier.size(22.dp), tint = if (on) TextMain else TextDim)
        Spacer(Modifier.height(3.dp))
        Text(label, color = if (on) TextMain else TextDim, fontSize = 11.sp, maxLines = 1)
        extra()
    }
}
