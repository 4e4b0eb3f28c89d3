/*
 * Checks what SettingsStore.load returns from an empty preference store and from one holding
 * earlier keys, and that a save is read back by the next load.
 */
package com.lorrotra.assistant.settings

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job "First-run settings": what SettingsStore.load decides on a fresh install and on an upgrade. */
@RunWith(RobolectricTestRunner::class)
class SettingsStoreTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test fun freshInstallGetsARandomLocallyAdministeredMacAndKeepsIt() {
        val mac = SettingsStore.load(app).deviceMac
        assertTrue(mac, Regex("[0-9a-f]{2}(:[0-9a-f]{2}){5}").matches(mac))
        // The first octet's two low bits must be 10, meaning locally administered and not
        // multicast; 02, for example, gives 2 and 3 = 2.
        assertEquals(2, mac.take(2).toInt(16) and 3)
        assertEquals(mac, SettingsStore.load(app).deviceMac)
    }

    @Test fun upgradeKeepsTheLegacyMacAndTheFrontCameraMigrationRunsOnce() {
        app.getSharedPreferences("aido_settings", Context.MODE_PRIVATE).edit().putBoolean("muted", true).putBoolean("camera_front", false).apply()
        val s = SettingsStore.load(app)
        assertEquals(AidoSettings.LEGACY_MAC, s.deviceMac)
        // cameraFront reads true although camera_front was stored false, yet after saving false
        // the next load keeps false.
        assertTrue(s.muted && s.cameraFront)
        SettingsStore.save(app, s.copy(cameraFront = false))
        assertFalse(SettingsStore.load(app).cameraFront)
    }
}
