/*
 * Routes wake-word listening levels into the same pushMicLevel path that SocketMicLevel uses.
 */
package com.lorrotra.assistant.session

/** 唤醒词检测时的麦克风电平 */
internal object WakeWordLevel : (Float) -> Unit {
    override fun invoke(l: Float) = AidoSession.pushMicLevel(l)
}
