/*
 * Gates the app on the microphone permission, then shows the call, settings or discovery screen
 * and starts the assistant session and its service. permState is set by the startup check, the
 * permission result callback and regained window focus, and the Compose tree reads it to show
 * either a PermissionGate or MainContent. Every path that reaches GRANTED calls startBySettings,
 * which connects the session, starts AssistantService and, if saved settings enable it, starts
 * wake-word listening. Camera and notification permissions are requested alongside, but only
 * RECORD_AUDIO decides the state.
 */
package com.lorrotra.assistant

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lorrotra.assistant.avatar.AvatarView
import com.lorrotra.assistant.service.AssistantService
import com.lorrotra.assistant.session.AidoSession
import com.lorrotra.assistant.settings.SettingsStore
import com.lorrotra.assistant.ui.CallScreen
import com.lorrotra.assistant.ui.DiscoveryScreen
import com.lorrotra.assistant.ui.SettingsScreen
import kotlinx.coroutines.flow.MutableStateFlow

class MainActivity : ComponentActivity() {

    /**
     * Starts as CHECKING, so MainContent is shown until a check resolves; only DENIED and
     * PERMANENT show the gate.
     */
    private val permState = MutableStateFlow(PermState.CHECKING)

    /**
     * Registered as a field initializer because an activity must register result launchers before
     * it reaches STARTED.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        if (result[Manifest.permission.RECORD_AUDIO] == true) {
            permState.value = PermState.GRANTED
            startBySettings()
        } else {
            permState.value = if (canAskAgain()) PermState.DENIED else PermState.PERMANENT
            // On denial the service and wake-word listening are stopped, so nothing keeps running
            // without microphone access.
            AssistantService.stop(this)
            AidoSession.stopWakeWord()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AidoSession.attachActivity(this)

        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT)
        )

        setContent {
            MaterialTheme {
                Surface {
                    val state by permState.collectAsStateWithLifecycle()
                    if (state == PermState.DENIED || state == PermState.PERMANENT) {
                        PermissionGate(
                            permanent = state == PermState.PERMANENT,
                            onRetry = { ensurePermissions() },
                            onOpenSettings = { openAppSettings() },
                        )
                    } else {
                        MainContent()
                    }
                }
            }
        }

        // When audio is already granted no dialog is shown, even if camera or notifications are
        // still missing.
        if (hasAudioPermission()) {
            permState.value = PermState.GRANTED
            startBySettings()
        } else {
            ensurePermissions()
        }
    }

    @Composable
    private fun MainContent() {
        val uiState by AidoSession.state.collectAsStateWithLifecycle()
        // Settings are loaded once when MainContent enters composition; later edits update this
        // state, persist it and push it to the session, in that order.
        var settings by remember { mutableStateOf(SettingsStore.load(this)) }
        var showSettings by remember { mutableStateOf(false) }
        var showDiscovery by remember { mutableStateOf(false) }
        val avatarView = remember { AvatarView(this) }

        // Keyed on Unit, so the avatar is disposed only when MainContent leaves composition, for
        // example when the permission gate replaces it.
        DisposableEffect(Unit) {
            onDispose { AidoSession.disposeAvatar() }
        }

        when {
            // Discovery is checked before settings, so it wins if both flags are true.
            showDiscovery -> DiscoveryScreen(onBack = { showDiscovery = false })
            showSettings -> SettingsScreen(
                settings = settings,
                state = uiState,
                onBack = { showSettings = false },
                onSave = { settings = it; SettingsStore.save(this, it); AidoSession.applySettings(it) },
                onSwitchModel = { AidoSession.switchAvatarModel() },
                onSwitchBackground = { AidoSession.switchBackground() },
            )
            else -> CallScreen(
                state = uiState,
                settings = settings,
                avatarView = avatarView,
                onOpenSettings = { showSettings = true },
                onOpenDiscovery = { showDiscovery = true },
                onConnect = {
                    AidoSession.connect(this)
                    AssistantService.start(this)
                },
                onHangUp = {
                    AidoSession.disconnect()
                    AssistantService.stop(this)
                },
                onAbort = { AidoSession.abort() },
                onToggleMute = { AidoSession.toggleMute() },
                onToggleExplain = { AidoSession.toggleExplain() },
            )
        }
    }

    /**
     * Reads settings from the store rather than Compose state, because it also runs before
     * MainContent has loaded them.
     */
    private fun startBySettings() {
        val settings = SettingsStore.load(this)
        autoConnect()
        if (settings.wakeWord) AidoSession.startWakeWord(this)
    }

    private fun autoConnect() {
        AidoSession.connect(this)
        AssistantService.start(this)
    }

    private fun hasAudioPermission(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED

    private fun hasCameraPermission(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED

    // After a denial, the rationale flag is false only when the system will no longer show the dialog
    private fun canAskAgain(): Boolean = runCatching {
        // If the call throws, the default of true makes the denial count as DENIED, so the gate
        // offers Retry instead of the settings route.
        shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)
    }.getOrDefault(true)

    private fun ensurePermissions() {
        val needed = mutableListOf<String>()
        if (!hasAudioPermission()) needed.add(Manifest.permission.RECORD_AUDIO)
        if (!hasCameraPermission()) needed.add(Manifest.permission.CAMERA)
        // POST_NOTIFICATIONS is requested only on API 33 (TIRAMISU) and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED) needed.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        if (needed.isNotEmpty()) {
            // Resetting to CHECKING hides the gate while the system dialog is up; the launcher
            // callback then sets the final state.
            permState.value = PermState.CHECKING
            permissionLauncher.launch(needed.toTypedArray())
        } else {
            // With nothing missing, no dialog is needed, so the session starts straight away.
            permState.value = PermState.GRANTED
            startBySettings()
        }
    }

    /**
     * Opens this app's details page; if that throws, it falls back to the general application
     * settings list, and a second failure is ignored.
     */
    private fun openAppSettings() {
        runCatching {
            startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = Uri.parse("package:$packageName")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            })
        }.onFailure {
            runCatching { startActivity(Intent(Settings.ACTION_APPLICATION_SETTINGS).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }) }
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Reapplied on every focus gain so content keeps drawing behind the system bars.
            WindowCompat.setDecorFitsSystemWindows(window, false)
            // Catches a grant made in system settings once the user returns; the GRANTED check
            // stops each later focus gain from starting the session again.
            if (permState.value != PermState.GRANTED && hasAudioPermission()) {
                permState.value = PermState.GRANTED
                startBySettings()
            }
        }
    }
}
