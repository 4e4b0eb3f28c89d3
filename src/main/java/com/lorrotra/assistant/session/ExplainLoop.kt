/*
 * Drives passive live narration: it waits for the backend to acknowledge, sends one first frame,
 * turns on camera-side change detection, and then polls every 700 ms while explainWanted stays
 * set. On each pass it either releases a stuck in-flight flag or, when idle, silent and past
 * CHANGE_MIN_GAP_MS, sends a motion clip or a change event.
 */
package com.lorrotra.assistant.session

import android.util.Log
import com.lorrotra.assistant.camera.CameraHub
import kotlinx.coroutines.delay

/** 被动实时讲解：把摄像头画面变化作为上下文送给 AI 插嘴 —— 先送首帧描述场景；
 *  之后优先送动作短片，否则送画面变化；每次触发间隔 >=4.5s。 */
internal suspend fun AidoSession.explainLoop() {
    // 等首帧 ack（最多 3s）
    var w = 0
    // The loop polls every 80 ms, so the 3000 ms cap allows about 38 checks. A timeout without an
    // ack still goes on to send the first frame.
    while (explainWanted.get() && !explainAck.get() && w < 3000) { delay(80); w += 80 }
    if (!explainWanted.get()) return
    // 送首帧让后端描述场景
    delay(120)
    sendExplainFrame("first", null)
    // 开启预览侧前景分析
    CameraHub.setExplainDetect(true)
    if (!explainWanted.get()) return
    delay(700)
    while (explainWanted.get()) {
        // 在途超时兜底：超 15s 未释放 → 强制释放，避免自动讲解永久停摆
        if (explainInFlight.get()) {
            // For example, a send in flight for 16 s gives 16,000 > 15,000, so the flag is cleared
            // and the next 700 ms pass may send again.
            if (System.currentTimeMillis() - explainInFlightAt > 15_000) {
                Log.w("AidoSession", "explain in-flight timeout, release")
                explainInFlight.set(false)
            }
        } else if (!isSpeakingNow() && System.currentTimeMillis() - lastChangeExplainAt >= CHANGE_MIN_GAP_MS) {
            // 优先送动作短片（至少 3 帧）；没有短片再看画面变化
            val clip = CameraHub.takeMotionClip()
            if (clip != null && clip.size >= 3) sendMotionClip(clip) else {
                val ev = CameraHub.peekChange()   // 只看不消费
                when {
                    ev == null -> Unit
                    // 过期(>25s)才消费丢弃；未过期则送去讲解
                    System.currentTimeMillis() - ev.at > 25_000 -> CameraHub.acceptChange()
                    else -> sendExplainFrame("change", ev.toJson())
                }
            }
        }
        // Rechecked so that a stop during a send exits without one more 700 ms wait.
        if (!explainWanted.get()) break
        delay(700)
    }
}
