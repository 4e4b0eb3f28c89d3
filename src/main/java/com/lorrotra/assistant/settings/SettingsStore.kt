package com.lorrotra.assistant.settings

import android.content.Context

object SettingsStore {
    private const val PREF = "aido_settings"

    /**
     * Loading can also write: the migration flag and a first MAC are stored before the settings
     * are returned.
     */
    fun load(ctx: Context): AidoSettings {
        val sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        // One-time migration (front_default_v2): force the front camera once,
        // then the flag blocks re-runs so a later front/back toggle is honoured.
        if (!sp.getBoolean("front_default_v2", false)) {
            sp.edit().putBoolean("camera_front", true).putBoolean("front_default_v2", true).apply()
        }
        // A fresh install (no saved MAC and no settings at all) gets a random MAC;
        // an upgrade (settings exist but no MAC yet) keeps the legacy MAC.
        // Either way the MAC is persisted right away, so subsequent loads are stable.
        val stored = sp.getString("device_mac", null)
        val mac = stored ?: run {
            // Only these four keys decide freshness; camera, wake-word and OTA keys do not count.
            val isFresh = !sp.contains("avatar_model") && !sp.contains("bg_index") &&
                !sp.contains("idle_always") && !sp.contains("muted")
            val fresh = if (isFresh) AidoSettings.randomMac() else AidoSettings.LEGACY_MAC
            // apply() updates the in-memory prefs at once, so a later load in this process sees
            // this MAC before the disk write finishes.
            sp.edit().putString("device_mac", fresh).apply()
            fresh
        }
        // Missing keys fall back to the same defaults as the AidoSettings constructor.
        return AidoSettings(
            otaUrl = sp.getString("ota_url", AidoSettings.DEFAULT_OTA) ?: AidoSettings.DEFAULT_OTA,
            deviceMac = mac,
            idleAlways = sp.getBoolean("idle_always", false),
            avatarModel = sp.getString("avatar_model", "hiyori") ?: "hiyori",
            backgroundIndex = sp.getInt("bg_index", 0),
            muted = sp.getBoolean("muted", false),
            cameraEnabled = sp.getBoolean("camera_enabled", false),
            cameraFront = sp.getBoolean("camera_front", true),
            wakeWord = sp.getBoolean("wake_word", true),
        )
    }

    /**
     * Writes every field, device_mac included, in one batch; the migration flag is left untouched.
     */
    fun save(ctx: Context, s: AidoSettings) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .putString("ota_url", s.otaUrl)
            .putString("device_mac", s.deviceMac)
            .putBoolean("idle_always", s.idleAlways)
            .putString("avatar_model", s.avatarModel)
            .putInt("bg_index", s.backgroundIndex)
            .putBoolean("muted", s.muted)
            .putBoolean("camera_enabled", s.cameraEnabled)
            .putBoolean("camera_front", s.cameraFront)
            .putBoolean("wake_word", s.wakeWord)
            .apply()
    }
}
