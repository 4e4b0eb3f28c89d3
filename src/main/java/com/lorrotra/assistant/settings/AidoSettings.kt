/*
 * Holds the assistant's settings as an immutable value with defaults, plus a generator of random
 * six-byte MAC strings.
 */
package com.lorrotra.assistant.settings

import java.security.SecureRandom

data class AidoSettings(
    val otaUrl: String = DEFAULT_OTA,
    val deviceMac: String = LEGACY_MAC,
    val idleAlways: Boolean = false,
    val avatarModel: String = "hiyori",
    val backgroundIndex: Int = 0,
    val muted: Boolean = false,
    val cameraEnabled: Boolean = false,
    val cameraFront: Boolean = true,      // default front cam
    val wakeWord: Boolean = true,         // 语音唤醒
) {
    companion object {
        const val DEFAULT_OTA = "https://assistant.example/xiaozhi/ota/"
        const val LEGACY_MAC = "00:00:5e:00:53:01"
        // Random, locally-administered (02:xx) MAC for a fresh install.
        fun randomMac(): String {
            val b = ByteArray(6).also { SecureRandom().nextBytes(it) }
            // E.g. first byte 0xFF becomes 0xFE: the mask clears the low two bits, then bit 1 is
            // set.
            b[0] = ((b[0].toInt() and 0xFC) or 0x02).toByte() // unicast + locally administered
            // %02x pads each byte to two lowercase hex digits.
            return b.joinToString(":") { "%02x".format(it) }
        }
    }
}
