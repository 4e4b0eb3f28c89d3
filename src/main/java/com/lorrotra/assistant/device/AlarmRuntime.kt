package com.lorrotra.assistant.device

/**
 * Whether the assistant session is online; read by AlarmReceiver when an alarm fires:
 *  - online → left to the server-side digital human;
 *  - offline (sessionConnected=false) → ring locally + notify.
 */
object AlarmRuntime {
    /**
     * Volatile so the receiver's read sees the latest write from any thread.
     */
    @Volatile var sessionConnected: Boolean = false
}
