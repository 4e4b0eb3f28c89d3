/*
 * Fetches OTA configuration for a device on the IO dispatcher, then either records an
 * unregistered-device state with its activation code or opens the session socket with the returned
 * URL and token. Failures other than cancellation are logged and passed to AidoSession.onFailure.
 */
package com.lorrotra.assistant.session

import android.util.Log
import com.lorrotra.assistant.net.OtaClient
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun openOnceOta(mac: String) {
    try {
        val ota = OtaClient(AidoSession.client)
        val cfg = AidoSession.settings.otaUrl
        val result = withContext(Dispatchers.IO) { ota.fetch(cfg, mac, "1.0.0-m1") }
        // A non-null activation code means the device is unbound, so no socket opens.
        if (result.activationCode != null) {
            AidoSession._state.value = AidoSession._state.value.copy(
                connection = "设备未注册",
                error = "设备 $mac 未绑定智能体（激活码 ${result.activationCode}）",
                activationCode = result.activationCode,
            )
            return
        }
        AidoSession.startSocket(result.websocketUrl, result.token, mac)
    } catch (e: Throwable) {
        if (e is CancellationException) throw e // 协程取消不算 OTA 失败
        Log.e("AidoSession", "OTA failed", e)
        AidoSession.onFailure(e.message ?: "OTA 失败")
    }
}
