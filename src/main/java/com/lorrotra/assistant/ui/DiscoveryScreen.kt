/*
 * Builds the "发现" (Discover) screen: a grid of feature cards, a horizontal row of recommendation
 * cards, and two full-screen sub-pages for one feature's details and for the update notes.
 * DiscoveryScreen holds two pieces of remembered state, the selected Feature and a release-notes
 * flag, and draws exactly one of three pages from them. Tapping a card sets that state, and each
 * sub-page's back arrow clears it to return to the list. The download card copies a fixed address
 * to the clipboard, reports this through AidoSession.notify, and then hands the address to the
 * system with a VIEW intent.
 */
package com.lorrotra.assistant.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBackIosNew
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.DevicesOther
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Navigation
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorrotra.assistant.session.AidoSession

// 固定的最新版下载链接，点击复制并打开。
private const val DOWNLOAD_URL = "https://downloads.example/app-latest.apk"

/**
 * Static catalogue behind the feature grid, whose list order is the on-screen order: the grid
 * takes two per row, so these six entries make three full rows. The card reads title, subtitle,
 * icon and color, and the detail page also reads tagline, detail and highlights.
 */
private val FEATURES = listOf(
    Feature(
        title = "成长记忆",
        subtitle = "越用越懂你",
        tagline = "记得你说过的每一句话",
        icon = Icons.Filled.Psychology,
        color = Color(0xFF7B1FA2),
        highlights = listOf("声纹识人", "跨会话长期记忆", "专属成长档案"),
        detail = "小智会记住你们聊过的点滴，并通过声纹认出家里每一个人。换设备、隔几天再聊，它都记得你的喜好和习惯，越相处越默契。"
    ),
    Feature(
        title = "语音交互",
        subtitle = "张口就能聊",
        tagline = "像和朋友说话一样自然",
        icon = Icons.Filled.Mic,
        color = Color(0xFF6200EA),
        highlights = listOf("离线唤醒\"小智小智\"", "边听边说可打断", "字幕逐字高亮"),
        detail = "喊一声\"小智小智\"即可唤醒，不用动手。说话自然流畅，随时能打断，字幕还会跟着语音逐字点亮，看得见的声音，聊起来更踏实。"
    ),
    Feature(
        title = "设备控制",
        subtitle = "动口不动手",
        tagline = "一句话，管好整个家",
        icon = Icons.Filled.DevicesOther,
        color = Color(0xFFFF6D00),
        highlights = listOf("语音开关家电", "格力红外遥控", "多设备联动"),
        detail = "\"把客厅灯关掉\"\"空调调到26度\"——动动嘴就能控制灯光、空调和家电。支持格力红外与智能设备联动，真正的语音管家。"
    ),
    Feature(
        title = "导航发起",
        subtitle = "说走就走",
        tagline = "说出目的地，路线马上来",
        icon = Icons.Filled.Navigation,
        color = Color(0xFF1976D2),
        highlights = listOf("语音说出目的地", "自动规划路线", "一键发起导航"),
        detail = "开车前说一句\"导航去会展中心\"，小智就能识别地点、规划路线并发起导航。双手不离开方向盘，眼睛不离路面，出行更安全。"
    ),
    Feature(
        title = "在线音乐",
        subtitle = "随点随播",
        tagline = "想听什么，开口就来",
        icon = Icons.Filled.MusicNote,
        color = Color(0xFFE91E63),
        highlights = listOf("语音点歌切歌", "海量曲库歌单", "说话自动避让"),
        detail = "\"来首周杰伦的歌\"——曲库、歌单随你点。音乐走专属通道播放，你一开口它就自动让声，边听边聊两不误，心情随时在线。"
    ),
    Feature(
        title = "看图识别",
        subtitle = "拍一下就懂",
        tagline = "让小智替你\"看一看\"",
        icon = Icons.Filled.PhotoCamera,
        color = Color(0xFF00897B),
        highlights = listOf("拍照识物识场景", "读懂文字与招牌", "摄像头一拍即得"),
        detail = "遇到不认识的花草、看不懂的外文招牌，拍张照问小智就行。它能识别物体、读懂文字、理解场景，把眼前的画面讲给你听。"
    )
)

/**
 * Background for the main list page only; both sub-pages paint their own slightly different grey.
 */
private val BG = Color(0xFFF8F9FA)

/* ---------------- 发现（功能列表 + 最近更新） ---------------- */

@Composable
fun DiscoveryScreen(onBack: () -> Unit) {
    // Currently opened feature; null means no detail page is showing. It is set by a grid card's
    // click and cleared by the detail page's back action.
    var detail by remember { mutableStateOf<Feature?>(null) }
    // True while the update-notes page is shown; only the "智能提醒" card sets it, and that page's
    // back action resets it.
    var releaseNotes by remember { mutableStateOf(false) }
    val context = LocalContext.current

    // Copied into a local val because a delegated `var` cannot be smart-cast, so `d` can be passed
    // to FeatureDetailScreen as a non-null Feature.
    val d = detail
    // Branches are checked in order, so an open feature detail wins over the release-notes flag if
    // both were ever set; only when both are clear is the list drawn.
    when {
        // The back lambda only clears `detail`; the list reappears on the next recomposition with
        // fresh scroll state, because its remembered scroll is created inside this branch.
        d != null -> FeatureDetailScreen(d) { detail = null }
        releaseNotes -> ReleaseNotesScreen { releaseNotes = false }
        else -> Column(Modifier.fillMaxSize().background(BG)) {
            // 顶栏：标题 + 返回
            Row(
                Modifier.fillMaxWidth().height(65.dp).padding(start = 20.dp, end = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "发现",
                    color = Color.Black,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold
                )
                // Weighted spacer takes all leftover width, pushing the back button to the row's
                // right end.
                Spacer(Modifier.weight(1f))
                // Clipping before `clickable` makes the 40dp ripple and tap area circular; the tap
                // calls the caller's onBack, not any local state.
                Box(
                    Modifier.size(40.dp).clip(CircleShape).clickable(onClick = onBack),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        Icons.Filled.ArrowBackIosNew,
                        null,
                        Modifier.size(18.dp),
                        tint = Color(0xFF424242)
                    )
                }
            }

            // Everything below the top bar scrolls together, so the bar stays fixed.
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                // ==== 实用工具 ====
                Text(
                    "实用工具",
                    Modifier.padding(start = 20.dp, top = 16.dp, end = 20.dp, bottom = 4.dp),
                    color = Color(0xDD000000), fontSize = 18.sp, fontWeight = FontWeight.Bold
                )
                // Subtitle under the section heading; it has no top padding, so it sits right
                // below the heading's 4dp bottom padding.
                Text(
                    "认识一下小智的本领",
                    Modifier.padding(start = 20.dp, end = 20.dp, bottom = 12.dp),
                    color = Color.Gray, fontSize = 13.sp
                )
                Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
                    // chunked(2) splits the list into rows of at most two; six features give rows
                    // [0,1], [2,3], [4,5], and an odd count such as seven leaves a last row
                    // holding one feature.
                    FEATURES.chunked(2).forEach { row ->
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(14.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // Each card gets weight 1, so two cards split the row width evenly
                            // after the 14dp gap.
                            row.forEach { f ->
                                FeatureCard(f, Modifier.weight(1f)) { detail = f }
                            }
                            // For a one-card row this empty weight-1 slot keeps the lone card at
                            // half width instead of stretching across the row.
                            if (row.size == 1) Spacer(Modifier.weight(1f))
                        }
                        // A 14dp gap follows every row, including the last, before the next
                        // section's 10dp spacer.
                        Spacer(Modifier.height(14.dp))
                    }
                }

                // ==== 精选推荐（横向：下载推荐 / 智能提醒 / 语音笔记）====
                Spacer(Modifier.height(10.dp))
                Text(
                    "精选推荐",
                    Modifier.padding(start = 20.dp, end = 20.dp, bottom = 4.dp),
                    color = Color(0xDD000000), fontSize = 18.sp, fontWeight = FontWeight.Bold
                )
                // Fixed 168dp height that each RecommendCard fills vertically; padding comes after
                // horizontalScroll, so the 16dp inset scrolls with the cards rather than staying
                // fixed at the edges.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .height(168.dp)
                        .horizontalScroll(rememberScrollState())
                        .padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The click copies DOWNLOAD_URL to the clipboard and tries to open it; see
                    // copyAndOpen for the failure handling.
                    RecommendCard(
                        "下载推荐",
                        "扫码装到手机，随时陪伴",
                        Icons.Filled.Download,
                        Color(0xFFE91E63)
                    ) { copyAndOpen(context, DOWNLOAD_URL) }
                    // Setting the flag switches the whole screen to ReleaseNotesScreen on the next
                    // recomposition.
                    RecommendCard(
                        "智能提醒",
                        "看看这次更新了什么",
                        Icons.Filled.Campaign,
                        Color(0xFF4CAF50)
                    ) { releaseNotes = true }
                    // VoiceNoteStub is passed as this card's onClick handler.
                    RecommendCard(
                        "语音笔记",
                        "随时随地记录灵感",
                        Icons.Filled.EditNote,
                        Color(0xFF3F51B5),
                        VoiceNoteStub
                    )
                }

                // Leaves 90dp of empty scrollable space below the last recommendation card.
                Spacer(Modifier.height(90.dp))
            }
        }
    }
}

/**
 * Draws one square-ish gradient tile: aspectRatio(1.28f) sets height from the weighted width, e.g.
 * a 160dp-wide card is 125dp tall. Clipping comes before the background and the large icon, so the
 * rounded corners also cut off the part of the watermark icon pushed outside the box.
 */
@Composable
private fun FeatureCard(feature: Feature, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Box(
        modifier
            .aspectRatio(1.28f)
            .clip(RoundedCornerShape(20.dp))
            .background(
                Brush.linearGradient(
                    listOf(feature.color, feature.color.copy(alpha = 0.78f))
                )
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.TopStart
    ) {
        // Faint oversized watermark moved 18dp past the bottom-right corner, so only part of it
        // shows inside the clipped tile.
        Icon(
            feature.icon, null,
            Modifier
                .align(Alignment.BottomEnd)
                .offset(18.dp, 18.dp)
                .size(96.dp),
            tint = Color.White.copy(alpha = 0.20f)
        )
        // The weighted spacer pushes title and subtitle to the bottom while the small icon stays
        // at the top, whatever the card's height.
        Column(Modifier.fillMaxSize().padding(15.dp)) {
            Icon(feature.icon, null, Modifier.size(27.dp), tint = Color.White)
            Spacer(Modifier.weight(1f))
            Text(
                feature.title,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                color = Color.White
            )
            Spacer(Modifier.height(3.dp))
            Text(feature.subtitle, color = Color.White.copy(alpha = 0.9f), fontSize = 12.sp)
        }
    }
}

// 横向推荐卡：顶部主题色点缀条，圆形主题色图标背景
@Composable
private fun RecommendCard(
    title: String,
    description: String,
    icon: ImageVector,
    color: Color,
    onClick: () -> Unit
) {
    // width(200.dp) fixes the width first, so the later fillMaxSize can only fill the height,
    // taking the row's full 168dp; the clip makes the ripple and the top color strip follow the
    // rounded corners.
    Box(
        Modifier
            .width(200.dp)
            .fillMaxSize()
            .clip(RoundedCornerShape(20.dp))
            .background(Color.White)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.TopStart
    ) {
        // 顶部主题色点缀条
        Box(Modifier.fillMaxWidth().height(5.dp).background(color))
        // The 16dp padding keeps the content below the 5dp top strip, so the strip never overlaps
        // the icon.
        Column(Modifier.fillMaxSize().padding(16.dp)) {
            // 主题色圆形图标背景
            Box(
                Modifier.size(48.dp).clip(CircleShape).background(color.copy(alpha = 0.10f)),
                contentAlignment = Alignment.Center
            ) {
                Icon(icon, null, Modifier.size(26.dp), tint = color)
            }
            Spacer(Modifier.height(14.dp))
            Text(title, fontSize = 16.sp, fontWeight = FontWeight.Bold, color = Color(0xDD000000))
            Spacer(Modifier.height(4.dp))
            // Description is capped at two lines with an ellipsis so every card keeps the same
            // layout inside the fixed 168dp height.
            Text(
                description,
                fontSize = 12.sp,
                color = Color(0xFF757575),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            // Weighted spacer pins the arrow to the card's bottom; align(End) moves it right
            // within the column.
            Spacer(Modifier.weight(1f))
            Icon(
                Icons.Filled.ArrowForward, null,
                Modifier.align(Alignment.End).size(16.dp),
                tint = color
            )
        }
    }
}

/* ---------------- 单个实用工具的详情介绍 ---------------- */

@Composable
private fun FeatureDetailScreen(feature: Feature, onBack: () -> Unit) {
    // Layers three children: a fixed gradient header, a fixed watermark icon, then a scrolling
    // column drawn last and therefore on top. Because the header and icon sit outside the scroll,
    // they stay still while the title and card scroll over them.
    Box(Modifier.fillMaxSize().background(Color(0xFFF5F6F8)), contentAlignment = Alignment.TopStart) {
        // 顶部氛围渐变头
        Box(
            Modifier
                .fillMaxWidth()
                .height(280.dp)
                .background(
                    Brush.linearGradient(listOf(feature.color, feature.color.copy(alpha = 0.72f)))
                )
        )
        // Giant faint icon shifted 40dp beyond the top-right corner so it bleeds off the screen
        // edge.
        Icon(
            feature.icon, null,
            Modifier.align(Alignment.TopEnd).offset(40.dp, 40.dp).size(240.dp),
            tint = Color.White.copy(alpha = 0.13f)
        )

        // White title text is readable because its top part overlaps the 280dp gradient header
        // behind it.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            // 返回
            Box(
                Modifier
                    .size(44.dp)
                    .padding(start = 4.dp, top = 4.dp)
                    .clickable(onClick = onBack),
                contentAlignment = Alignment.Center
            ) {
                // Inside a 44dp box whose start/top padding comes before clickable, so the
                // tappable area is the inner 40dp region.
                Icon(
                    Icons.Filled.ArrowBackIosNew,
                    null,
                    Modifier.size(20.dp),
                    tint = Color.White
                )
            }

            // Spacing here and below sets where the icon tile, title and tagline land over the
            // gradient.
            Spacer(Modifier.height(24.dp))
            // 半透明白底圆角图标方块
            Box(
                Modifier
                    .padding(horizontal = 24.dp)
                    .size(62.dp)
                    .clip(RoundedCornerShape(18.dp))
                    .background(Color.White.copy(alpha = 0.2f)),
                contentAlignment = Alignment.Center
            ) {
                // White icon on a 20%-white tile, so the tile picks up the feature's gradient
                // color behind it.
                Icon(feature.icon, null, Modifier.size(34.dp), tint = Color.White)
            }
            Spacer(Modifier.height(20.dp))
            Text(
                feature.title,
                Modifier.padding(horizontal = 24.dp),
                color = Color.White,
                fontSize = 34.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(6.dp))
            Text(
                feature.tagline,
                Modifier.padding(horizontal = 24.dp),
                color = Color.White.copy(alpha = 0.9f),
                fontSize = 16.sp
            )

            // Gap between the tagline and the white detail card.
            Spacer(Modifier.height(44.dp))
            // 详情卡片
            Column(
                Modifier
                    .padding(horizontal = 16.dp)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(24.dp))
                    .background(Color.White)
                    .padding(22.dp)
            ) {
                // Each SectionTitle takes the feature's color, so the accent bars match the header
                // gradient.
                SectionTitle("它是怎么帮你的", feature.color)
                Spacer(Modifier.height(12.dp))
                // lineHeight 25sp on 15sp text gives the long paragraph extra line spacing.
                Text(
                    feature.detail,
                    color = Color(0xFF374151),
                    fontSize = 15.sp,
                    lineHeight = 25.sp
                )

                Spacer(Modifier.height(24.dp))
                SectionTitle("亮点速览", feature.color)
                Spacer(Modifier.height(12.dp))
                // One check-mark row per highlight, in list order; an empty list leaves only the
                // heading.
                feature.highlights.forEach { h ->
                    Row(
                        Modifier.padding(bottom = 12.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // The 1dp top padding nudges the 22dp circle down to line up with the
                        // first text line, since the row aligns items to the top.
                        Box(
                            Modifier
                                .padding(top = 1.dp)
                                .size(22.dp)
                                .clip(CircleShape)
                                .background(feature.color.copy(alpha = 0.12f)),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                Icons.Filled.Check,
                                null,
                                Modifier.size(14.dp),
                                tint = feature.color
                            )
                        }
                        Spacer(Modifier.width(12.dp))
                        // Highlight text wraps next to the check circle, which stays aligned with
                        // its first line.
                        Text(h, color = Color(0xFF374151), fontSize = 14.sp, lineHeight = 20.sp)
                    }
                }
            }
            Spacer(Modifier.height(30.dp))
        }
    }
}

/**
 * Heading with a colored accent bar: a 4×16dp box whose 2dp corner radius is half its width, so
 * both ends are fully rounded.
 */
@Composable
private fun SectionTitle(text: String, color: Color) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier
                .size(4.dp, 16.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(color)
        )
        Spacer(Modifier.width(10.dp))
        Text(text, fontSize = 16.sp, fontWeight = FontWeight.Bold, color = Color(0xDD000000))
    }
}

/* ---------------- 最近更新（更新通知）详情 ---------------- */

private val NOTES = listOf(
    "对话字幕全新改版" to "多条消息合并为一个滚动对话框，历史一目了然，还能自动滚到最新。",
    "KTV 逐字高亮" to "小智说话时字幕跟着语音逐字点亮，\"说到哪、亮到哪\"，看得见的声音。",
    "摄像头不再被遮挡" to "通话画面里的摄像头浮窗提到最上层，快门、切换镜头都能点了。",
    "全新 App 图标" to "换上小智 AI 红底白字新形象，辨识度更高。",
    "下载速度更快" to "安装包启用 CDN 加速，更新下载快人一步。"
)

/**
 * Same layering as the feature detail page: a fixed 200dp gradient header behind a scrolling
 * column, with one white card per NOTES entry.
 */
@Composable
private fun ReleaseNotesScreen(onBack: () -> Unit) {
    Box(Modifier.fillMaxSize().background(Color(0xFFF5F6F8)), contentAlignment = Alignment.TopStart) {
        // 顶部渐变头
        Box(
            Modifier
                .fillMaxWidth()
                .height(200.dp)
                .background(
                    Brush.linearGradient(listOf(Color(0xFF4CAF50), Color(0xFF81C784)))
                )
        )
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            // Back button built the same way as the detail page's: 44dp box, 4dp start/top
            // padding, click area inside the padding.
            Box(
                Modifier
                    .size(44.dp)
                    .padding(start = 4.dp, top = 4.dp)
                    .clickable(onClick = onBack),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    Icons.Filled.ArrowBackIosNew,
                    null,
                    Modifier.size(20.dp),
                    tint = Color.White
                )
            }
            Spacer(Modifier.height(14.dp))
            // The first padding is an outer margin; the padding after background is inner space,
            // which gives a translucent pill around the label text.
            Box(
                Modifier
                    .padding(horizontal = 24.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(Color.White.copy(alpha = 0.22f))
                    .padding(horizontal = 12.dp, vertical = 5.dp)
            ) { Text("版本 v2.0.22 · 更新通知", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }
            Spacer(Modifier.height(12.dp))
            Text(
                "这次更新了什么",
                Modifier.padding(horizontal = 24.dp),
                color = Color.White,
                fontSize = 30.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(24.dp))
            // Each Pair is destructured into title `t` and body `d`, and every entry becomes its
            // own card in list order.
            NOTES.forEach { (t, d) ->
                Column(
                    Modifier
                        .padding(horizontal = 16.dp, vertical = 6.dp)
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(18.dp))
                        .background(Color.White)
                        .padding(18.dp)
                ) {
                    Text(t, fontSize = 16.sp, fontWeight = FontWeight.Bold, color = Color(0xDD000000))
                    Spacer(Modifier.height(6.dp))
                    // lineHeight 21sp on 14sp text spaces out the wrapped note description.
                    Text(d, fontSize = 14.sp, color = Color(0xFF4B5563), lineHeight = 21.sp)
                }
            }
            // Trailing space after the last note card.
            Spacer(Modifier.height(30.dp))
        }
    }
}

// 复制下载地址到剪贴板，并尝试用系统浏览器打开。
private fun copyAndOpen(context: Context, url: String) {
    // One try covers both the copy and the launch, so any Throwable from either is turned into a
    // message instead of propagating.
    try {
        // The cast assumes the clipboard service exists as a ClipboardManager; a failed cast
        // throws and lands in the catch below.
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // "download" is only the clip's label; the clip's text is the url itself.
        cm.setPrimaryClip(ClipData.newPlainText("download", url))
        // The copy message is sent before the launch, so if opening fails the user receives both
        // this message and the failure message.
        AidoSession.notify("下载链接已复制")
        // Hands the address to whatever app handles ACTION_VIEW for it; if none can, startActivity
        // throws and the catch reports it.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (e: Throwable) {
        // Reports the failure with the exception's message appended to the prefix; nothing is
        // retried.
        AidoSession.notify("打开失败：" + e.message)
    }
}
