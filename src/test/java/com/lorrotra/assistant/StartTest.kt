/*
 * Drives MainActivity under Robolectric through three microphone outcomes: already granted, denied
 * while the system would still show a rationale, and denied without one. Each test launches the
 * activity with launch(), answers the permission request it made with answer(), then checks
 * Compose text nodes and the session's connected flag read through TestHost.state. TestHost.start
 * runs before each test and TestHost.stop after it, so settings, session and microphone input are
 * set up afresh for every test.
 */
package com.lorrotra.assistant

import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.lorrotra.assistant.TestHost.state
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job "Start and microphone gate": MainActivity with the microphone granted, denied, and denied for good. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun standIn() { TestHost.start() }
    @After fun tearDown() = TestHost.stop()

    private fun launch(): MainActivity {
        var activity: MainActivity? = null
        // onActivity runs its block synchronously, so activity is set by the time launch returns;
        // the !! fails the test if it is not.
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        return activity!!
    }

    /** Answers the permission dialog the activity opened last, as the system returns it. */
    private fun answer(activity: MainActivity, granted: Boolean) {
        // Precondition: the activity must already have requested a permission, because a null
        // lastRequestedPermission makes req.requestCode throw.
        val req = shadowOf(activity).lastRequestedPermission
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // The answer travels as an activity result, and every requested permission gets the same
        // result; for example one permission with granted false sends IntArray(1) holding
        // PERMISSION_DENIED.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", req.requestCode, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, req.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(req.requestedPermissions.size) { result }))
        // Lets Compose recompose with the new permission state before the caller asserts on nodes.
        compose.waitForIdle()
    }

    @Test fun audioGrantedShowsMainContentAndConnectsWithoutAsking() {
        // Granted before launch, so the activity has no need to ask; the final assertion checks
        // that no request was ever made.
        shadowOf(TestHost.app).grantPermissions(RECORD_AUDIO)
        val activity = launch()
        TestHost.until { state.connected }
        compose.onNodeWithText("发现").assertExists()
        compose.onNodeWithText("需要麦克风权限").assertDoesNotExist()
        assertNull(shadowOf(activity).lastRequestedPermission)
    }

    @Test fun deniedShowsTheGateWhoseRetryAsksAgain() {
        val activity = launch()
        val first = shadowOf(activity).lastRequestedPermission
        assertTrue(RECORD_AUDIO in first.requestedPermissions)
        // With a rationale allowed, the denial reads as one that may be asked again, so the retry
        // button appears; the third test leaves this unset to model denial for good.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(RECORD_AUDIO, true)
        answer(activity, granted = false)
        compose.onNodeWithText("去系统设置").assertExists()
        compose.onNodeWithText("重新授权").performClick()
        // Identity check: a different request object proves the retry button issued a new
        // permission request.
        assertNotSame(first, shadowOf(activity).lastRequestedPermission)
        // Also recorded on the application, so later permission checks agree with the granted
        // result dispatched next.
        shadowOf(TestHost.app).grantPermissions(RECORD_AUDIO)
        answer(activity, granted = true)
        TestHost.until { state.connected }
        compose.onNodeWithText("发现").assertExists()
    }

    @Test fun deniedForGoodOffersOnlySettingsWhichOpensThisAppsDetails() {
        val activity = launch()
        answer(activity, granted = false)
        compose.onNodeWithText("重新授权").assertDoesNotExist()
        compose.onNodeWithText("去系统设置").performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        assertEquals("package:com.lorrotra.assistant", intent.dataString)
        // Without the microphone the session never connects.
        assertFalse(state.connected)
    }
}
