/*
 * Maps socket events onto AidoSession. Opening resets the retry counter and sends hello, text goes
 * to handleText, and binary packets go straight to the player. Close and failure both mark the
 * session disconnected, stop narration, clear the request id and reconnect.
 */
package com.lorrotra.assistant.session

import com.lorrotra.assistant.device.AlarmRuntime
import com.lorrotra.assistant.net.XiaozhiSocket
import org.json.JSONObject

/** WebSocket 生命周期 → 会话状态机；音频电平不在此处理 */
object SocketListener : XiaozhiSocket.Listener {
    override fun onOpen() {
        AidoSession.attempt = 0
        AidoSession._state.value = AidoSession._state.value.copy(connection = "连接中…", error = null)
        // idleAlways picks the listening mode sent in hello.
        AidoSession.socket?.sendHello(if (AidoSession.settings.idleAlways) "always" else "timeout")
    }

    override fun onText(json: JSONObject) = AidoSession.handleText(json)

    override fun onAudio(packet: ByteArray) { AidoSession.audio?.play(packet, packet.size) }

    override fun onClosed(code: Int, reason: String) {
        AlarmRuntime.sessionConnected = false   // 会话断开
        AidoSession.stopExplainLoop()  // 讲解循环随会话断开停止
        AidoSession.streamReqId = null  // 清除当前请求 id
        // userClosed suppresses reconnect, so a deliberate hang-up stays closed. The close code is
        // carried into the reason text.
        if (!AidoSession.userClosed) AidoSession.scheduleReconnect("连接关闭($code)")
    }

    override fun onFailure(t: Throwable) {
        AlarmRuntime.sessionConnected = false   // 会话断开
        AidoSession.stopExplainLoop()  // 同上
        AidoSession.streamReqId = null  // 同上
        if (!AidoSession.userClosed) AidoSession.scheduleReconnect(t.message ?: "网络错误")
    }
}
