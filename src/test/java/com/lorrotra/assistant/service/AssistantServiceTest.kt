/*
 * Checks when AssistantService is stopped and started from MainActivity. A RuleChain puts TestHost
 * outside the compose rule, so the server is up before the activity launches and is stopped after
 * it closes. The test denies the microphone request, grants it again and regains window focus,
 * which must connect and start the service. Robolectric does not run started services itself, so
 * the recorded intent is used to build the service and read its foreground notification. Tapping
 * 挂断 must then stop the service.
 */
package com.lorrotra.assistant.service

import android.Manifest
import android.app.Notification
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.lorrotra.assistant.MainActivity
import com.lorrotra.assistant.TestHost
import com.lorrotra.assistant.TestHost.state
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job "Foreground service": a microphone denial stops it, a connect starts it with its notification, hanging up stops it. */
@RunWith(RobolectricTestRunner::class)
class AssistantServiceTest {
    private val host = object : ExternalResource() {
        override fun before() { TestHost.start() }
        override fun after() = TestHost.stop()
    }
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * The outer rule's before runs first and its after runs last, around the activity's whole
     * lifetime.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    private val app get() = shadowOf(TestHost.app)

    @Test fun deniedMicStopsItConnectingStartsItHangingUpStopsIt() {
        val activity = compose.activity
        // The activity requests the permission when it launches, so the request is already
        // recorded here.
        val asked = shadowOf(activity).lastRequestedPermission
        assertTrue(Manifest.permission.RECORD_AUDIO in asked.requestedPermissions)
        // The denial array is sized to match, so every requested permission comes back denied.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        assertEquals(AssistantService::class.java.name, app.nextStoppedService.component!!.className)

        // granted in system settings, back in the app
        app.grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Regaining focus stands in for returning from system settings and is what triggers the
        // connect.
        activity.onWindowFocusChanged(true)
        TestHost.until { state.connected }
        val started = app.nextStartedService
        // startCommand is called with flags 0 and startId 1, so onStartCommand runs and posts the
        // foreground notification.
        val service = Robolectric.buildService(AssistantService::class.java, started).create().startCommand(0, 1).get()
        val n = shadowOf(service).lastForegroundNotification
        assertTrue(n.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals(MainActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)
        // brings the running activity to the front rather than recreating it
        assertTrue(shadowOf(n.contentIntent).savedIntent.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0)

        // waitForIdle lets the click's effects settle before the stop is read.
        compose.onNodeWithText("挂断").performClick()
        compose.waitForIdle()
        assertEquals(AssistantService::class.java.name, app.nextStoppedService.component!!.className)
    }
}
