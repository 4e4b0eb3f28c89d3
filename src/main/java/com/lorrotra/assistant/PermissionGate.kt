/*
 * Draws a full-screen, centered prompt asking for microphone and camera access, where the
 * permanent flag picks the message and the buttons shown. It requests no permission itself: the
 * caller decides when to show it and supplies the onRetry and onOpenSettings callbacks.
 */
package com.lorrotra.assistant

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
internal fun PermissionGate(permanent: Boolean, onRetry: () -> Unit, onOpenSettings: () -> Unit) {
    // Fills the screen with 32dp padding and centers its children both ways, so the short prompt
    // sits mid-screen.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("需要麦克风权限", style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(16.dp))
        // When permanent, the text directs the user to system settings and back to the app;
        // otherwise it explains why the microphone and camera are needed.
        Text(
            if (permanent)
                "麦克风权限已被拒绝且不再询问。请在系统设置中允许「AIDO 智伴」使用麦克风与摄像头，然后返回应用。"
            else
                "AIDO 智伴需要麦克风才能听你说话，摄像头用于看图说话。请允许权限后继续。",
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium
        )
        Spacer(Modifier.height(28.dp))
        // Once permission is permanently denied, only the system settings can grant it
        if (permanent) {
            Button(onClick = onOpenSettings) { Text("去系统设置") }
        } else {
            // Retry is the filled primary action here, with settings offered as the outlined
            // secondary one.
            Button(onClick = onRetry) { Text("重新授权") }
            Spacer(Modifier.height(12.dp))
            OutlinedButton(onClick = onOpenSettings) { Text("去系统设置") }
        }
    }
}
