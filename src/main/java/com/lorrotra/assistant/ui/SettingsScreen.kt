/*
 * Renders the settings page as a Compose screen whose editable fields work on a local copy of the
 * passed AidoSettings. Each text field or switch change only replaces that copy through copy(...),
 * and the caller sees the edits only when the save box hands the whole copy to onSave and then
 * calls onBack. The header status and the diagnostics section read the session UiState directly,
 * so they follow the live connection, device, avatar, activation code and error values. The model
 * and background buttons skip the draft and fire their callbacks at once. The private helpers
 * Section, SwitchRow, InfoRow and SmallButton give each block the same card, row and button
 * styling from the file-level colors.
 */
package com.lorrotra.assistant.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBackIosNew
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorrotra.assistant.session.AidoSession
import com.lorrotra.assistant.settings.AidoSettings

/**
 * File-private palette shared by SettingsScreen and the helpers below, so changing one value
 * restyles every place that uses it.
 */
private val Bg = Color(0xFFF7F8FA)
private val Card = Color(0xFFFFFFFF)
private val TextMain = Color(0xFF111418)
private val TextDim = Color(0xFF6B7280)
private val Accent = Color(0xFF0E9F6E)

/**
 * The back control only calls onBack, so leaving that way drops the draft, while the save box
 * commits it. Because the draft is remembered with settings as its key, passing a settings value
 * that is not equal to the previous one resets the draft and discards unsaved edits.
 */
@Composable
fun SettingsScreen(
    settings: AidoSettings,
    state: AidoSession.UiState,
    onBack: () -> Unit,
    onSave: (AidoSettings) -> Unit,
    onSwitchModel: () -> Unit,
    onSwitchBackground: () -> Unit,
) {
    // 本地草稿：改动不会泄漏到会话层，只在"保存并返回"时一次性提交。
    var draft by remember(settings) { mutableStateOf(settings) }
    // Remembered so the scroll position survives recomposition while the draft changes.
    val scroll = rememberScrollState()

    // Status bar and navigation bar padding keep the header and the save box clear of the system
    // bars.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Bg)
            .statusBarsPadding()
            .navigationBarsPadding(),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(38.dp)
                    .clip(CircleShape)
                    .background(Color(0xFFEDEFF2))
                    .clickable { onBack() },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Filled.ArrowBackIosNew,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = TextMain,
                )
            }
            Spacer(Modifier.width(12.dp))
            Text(
                "设置",
                color = TextMain,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // The weighted spacer takes all free width, which pushes the connection text to the
            // right edge of the header.
            Spacer(Modifier.weight(1f))
            // When connected, this shows the fixed online label in the accent color. Otherwise it
            // shows the session's connection string as-is in the dim color, so any state text the
            // session produces appears unchanged.
            Text(
                if (state.connected) "在线" else state.connection,
                color = if (state.connected) Accent else TextDim,
                fontSize = 12.sp,
            )
        }

        // weight(1f) gives this body all the height left below the header. Because the save box
        // sits inside this scrolling column, it scrolls with the content instead of staying pinned
        // to the bottom.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(scroll)
                .padding(horizontal = 16.dp, vertical = 6.dp),
        ) {
            // 服务端
            Section("小智服务") {
                // Each keystroke rebuilds the draft through copy and recomposes. Nothing here
                // trims or validates the text, so onSave receives exactly what was typed.
                OutlinedTextField(
                    value = draft.otaUrl,
                    onValueChange = { draft = draft.copy(otaUrl = it) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("OTA URL") },
                    singleLine = true,
                )
                Spacer(Modifier.height(10.dp))
                OutlinedTextField(
                    value = draft.deviceMac,
                    onValueChange = { draft = draft.copy(deviceMac = it) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("MAC") },
                    singleLine = true,
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    "改动后需重新连接生效；同一 MAC 只能一个连接在线。",
                    color = TextDim,
                    fontSize = 11.sp,
                )
                Spacer(Modifier.height(12.dp))
                // The subtitle is chosen from the draft value, so it describes the pending choice
                // rather than the saved one.
                SwitchRow(
                    title = "长时间连接",
                    subtitle = if (draft.idleAlways) "永不因空闲断开" else "无交互 360s 提醒 / 120s 断开",
                    checked = draft.idleAlways,
                    onChange = { draft = draft.copy(idleAlways = it) },
                )
            }

            Section("唤醒") {
                SwitchRow(
                    title = "语音唤醒",
                    subtitle = if (draft.wakeWord) "启动后待机，说「小智小智」开始对话（离线识别）" else "关闭后启动立即连接",
                    checked = draft.wakeWord,
                    onChange = { draft = draft.copy(wakeWord = it) },
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    "唤醒在端侧离线完成，不占用服务端；通话期间会自动让出麦克风。",
                    color = TextDim,
                    fontSize = 11.sp,
                )
            }

            Section("数字人") {
                // The draft's avatarModel is never changed by the buttons below. This row
                // therefore only updates when a new, unequal settings value reaches the screen and
                // resets the draft.
                InfoRow("当前模型", draft.avatarModel)
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // These callbacks run immediately and do not wait for the save button, so
                    // their effect is not undone by leaving through back.
                    SmallButton("切换模型", onClick = { onSwitchModel() })
                    SmallButton("切换背景", onClick = { onSwitchBackground() })
                }
                Spacer(Modifier.height(8.dp))
                Text(
                    "渲染由原 Live2D 页面承担（assets/digital_human），口型由真实下行 RMS 驱动。",
                    color = TextDim,
                    fontSize = 11.sp,
                )
            }

            Section("语音") {
                SwitchRow(
                    title = "静音播报",
                    subtitle = "只静音播放，不影响麦克风采集",
                    checked = draft.muted,
                    onChange = { draft = draft.copy(muted = it) },
                )
                Spacer(Modifier.height(8.dp))
                // 音频链路参数此处只作说明而非配置。
                InfoRow("采集参数", "16 kHz · 单声道 · 60 ms(960 样本) · Opus 24 kbps")
                InfoRow("回声防护", "平台 AEC（MODE_IN_COMMUNICATION）")
            }

            Section("视觉（DWUE）") {
                SwitchRow(
                    title = "摄像头预览",
                    subtitle = "仅预览与帧统计；检测/事件接入在 M2",
                    checked = draft.cameraEnabled,
                    onChange = { draft = draft.copy(cameraEnabled = it) },
                )
                Spacer(Modifier.height(8.dp))
                // This toggle is independent of cameraEnabled and can be changed while the preview
                // switch is off.
                SwitchRow(
                    title = "使用前置摄像头",
                    subtitle = if (draft.cameraFront) "前置（镜像需按镜头重新标定）" else "后置主摄",
                    checked = draft.cameraFront,
                    onChange = { draft = draft.copy(cameraFront = it) },
                )
                Spacer(Modifier.height(10.dp))
                Text(
                    "DWUE 检测模型尚未接入：当前只输出预览与帧率，不产生检测框/事件，" +
                        "`get_scene_info` 会如实返回未接入。",
                    color = Color(0xFFFF9500),
                    fontSize = 11.sp,
                )
            }

            // The version string is a fixed literal. The other rows come from the session state,
            // not the draft, so unsaved edits never show here.
            Section("诊断") {
                InfoRow("版本", "1.0.0-m1")
                InfoRow("设备", state.deviceId)
                InfoRow("数字人", if (state.avatarReady) "Live2D 已就绪" else "加载中")
                InfoRow("连接", state.connection)
                // The activation code and error rows appear only when their values are non-null,
                // so the section can shrink to four rows.
                state.activationCode?.let { InfoRow("激活码", it) }
                state.error?.let { InfoRow("错误", it) }
            }

            Spacer(Modifier.height(18.dp))
            // 一次提交所有改动，再返回。
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(46.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Accent)
                    .clickable {
                        // The draft is handed over before navigating away, so the callback
                        // receives every pending edit in one call.
                        onSave(draft)
                        onBack()
                    },
                contentAlignment = Alignment.Center,
            ) {
                Text("保存并返回", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Draws the title outside the card and runs content inside a padded, rounded Column, so children
 * stack vertically with 14 dp of inner spacing.
 */
@Composable
private fun Section(title: String, content: @Composable () -> Unit) {
    Column(modifier = Modifier.fillMaxWidth().padding(top = 14.dp)) {
        Text(
            title,
            color = TextDim,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.padding(start = 4.dp, bottom = 8.dp),
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(Card)
                .padding(14.dp),
        ) { content() }
    }
}

/**
 * The text column takes weight(1f), so a long subtitle wraps instead of pushing the switch off the
 * row. The switch is controlled: it only shows checked, and it moves only if the caller writes the
 * value from onChange back into state.
 */
@Composable
private fun SwitchRow(title: String, subtitle: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = TextMain, fontSize = 14.sp)
            Text(subtitle, color = TextDim, fontSize = 11.sp)
        }
        Switch(
            checked = checked,
            onCheckedChange = onChange,
            colors = SwitchDefaults.colors(checkedTrackColor = Accent),
        )
    }
}

/**
 * The key is fixed at 84 dp wide, so values in consecutive rows line up in one column. Top
 * alignment keeps the key beside the first line when a long value, such as an error message,
 * wraps.
 */
@Composable
private fun InfoRow(key: String, value: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(key, color = TextDim, fontSize = 12.sp, modifier = Modifier.width(84.dp))
        Text(value, color = TextMain, fontSize = 12.sp)
    }
}

/**
 * clickable comes before padding in the modifier chain, so the whole padded box responds to taps.
 * The box sizes itself to its label rather than filling the row.
 */
@Composable
private fun SmallButton(label: String, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0xFFEDEFF2))
            .clickable { onClick() }
            .padding(horizontal = 14.dp, vertical = 9.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(label, color = TextMain, fontSize = 12.sp)
    }
}
