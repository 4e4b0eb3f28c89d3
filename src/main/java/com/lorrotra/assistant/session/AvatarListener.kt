/*
 * Turns avatar view callbacks into session effects. Readiness sets avatarReady, taps go out as
 * touch events, and errors are logged and shown as a notice.
 */
package com.lorrotra.assistant.session

import android.util.Log
import com.lorrotra.assistant.avatar.AvatarView

// ---------- 数字人宿主 ----------

internal class AvatarListener : AvatarView.Listener {
    override fun onReady() {
        // copy keeps every other state field and changes only avatarReady.
        AidoSession._state.value = AidoSession._state.value.copy(avatarReady = true)
    }
    /**
     * With no socket, the tap is dropped.
     */
    override fun onTap(area: String) { AidoSession.socket?.sendTouch(area) }
    override fun onError(message: String) {
        Log.w("AidoSession", "avatar error: $message")
        AidoSession.notify("数字人渲染异常：$message")
    }
}
