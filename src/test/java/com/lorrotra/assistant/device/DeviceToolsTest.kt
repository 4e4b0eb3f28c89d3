/*
 * Drives the device tools over the MCP channel on a host that has a flash camera and a vibrator.
 * Before each test, camera "0" is given a flash, the app starts, RECORD_AUDIO is granted and
 * MainActivity is built, and the test then waits for the connection and the avatar. rpc pushes a
 * JSON-RPC request with its own id and waits for the "mcp" reply with the same id. call wraps
 * tools/call and returns the reply text. The id counter starts at 10, so the first test request
 * gets 11 and never clashes with the server's own ids 1 and 2.
 */
package com.lorrotra.assistant.device

import android.Manifest.permission.RECORD_AUDIO
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.net.Uri
import android.os.Vibrator
import android.view.WindowManager
import com.lorrotra.assistant.MainActivity
import com.lorrotra.assistant.TestHost
import com.lorrotra.assistant.TestHost.state
import com.lorrotra.assistant.session.AidoSession
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

/**
 * Job "Device tools (MCP)" on a phone with a flash and a vibrator, no infrared. The session keeps the
 * DeviceTools of the first application it met, so the test that checks the host runs first.
 */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class DeviceToolsTest {
    /**
     * Held so the brightness and keep-screen-on checks can read the window attributes.
     */
    private lateinit var activity: MainActivity
    private var id = 10
    /**
     * Looked up through a getter, so each access uses the current application's CameraManager.
     */
    private val cameras get() = TestHost.app.getSystemService(CameraManager::class.java)

    @Before fun startApp() {
        // The camera is added before TestHost.start, and the permission is granted before the
        // activity is built, so the activity finds the microphone permission already held.
        val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(chars).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        shadowOf(cameras).addCamera("0", chars)
        TestHost.start()
        shadowOf(TestHost.app).grantPermissions(RECORD_AUDIO)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Both conditions are needed, because the avatar checks read AidoSession.avatar's WebView.
        TestHost.until { state.connected && AidoSession.avatar != null }
    }

    @After fun tearDown() = TestHost.stop()

    /**
     * Example: the first call sends id 11 and waits for the reply whose payload id is 11. putOpt
     * leaves "params" out when it is null, as for resources/list and ping.
     */
    private fun rpc(method: String, params: JSONObject? = null): JSONObject {
        val n = ++id
        TestHost.push(JSONObject().put("type", "mcp").put("payload", JSONObject().put("jsonrpc", "2.0").put("id", n).put("method", method).putOpt("params", params)))
        return TestHost.received("mcp") { it.getJSONObject("payload").optInt("id") == n }.getJSONObject("payload")
    }

    private fun call(name: String, args: String = "{}"): String {
        // A tool result carries its text either as the first "content" element or as "response";
        // the return line tries them in that order.
        val r = rpc("tools/call", JSONObject().put("name", name).put("arguments", JSONObject(args))).getJSONObject("result")
        // Lets work queued by the call run on the main looper, so the caller's checks see its
        // effects.
        TestHost.advance(0)
        return r.optJSONArray("content")?.getJSONObject(0)?.getString("text") ?: r.getString("response")
    }

    /** Lets [scheme] links open in a map app. */
    private fun mapApp(scheme: String) {
        val pm = shadowOf(TestHost.app.packageManager)
        val c = ComponentName("map.$scheme", "Map")
        pm.addActivityIfNotPresent(c)
        pm.addIntentFilterForActivity(c, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme(scheme) })
    }

    @Test fun callsActOnTheHost() {
        // avatar calls reach the page as window.DH scripts, arguments clamped to the schema
        for ((tool, args, text, js) in listOf(
            listOf("set_model", """{"model":"natori"}""", "数字人已切换为 natori", """setModel("natori")"""),
            listOf("set_background", """{"index":5}""", "背景已切换为第 3 张", "setBackground && window.DH.setBackground(2)"),
            listOf("set_eyes", """{"closed":true,"seconds":45}""", "数字人已经闭上眼睛，30 秒后自动睁开", "setEyes && window.DH.setEyes(true, 30)"),
            listOf("set_pose", """{"yaw":50,"pitch":-30}""", "数字人已转向：左右 38，上下 -24，歪头 0，保持 5 秒", "setPose && window.DH.setPose(38, -24, 0, 5)"),
            listOf("reset", "{}", "数字人已复位", "reset && window.DH.reset()"),
        )) {
            assertEquals(text, call("self.digital_human.$tool", args))
            assertEquals("window.DH && window.DH.$js", shadowOf(AidoSession.avatar!!.webView).lastEvaluatedJavascript)
        }

        // 150% is clamped to 100%, which the window reports as brightness 1f.
        assertEquals("屏幕亮度已调到 100%", call("self.screen.set_brightness", """{"percent":150}"""))
        assertEquals(1f, activity.window.attributes.screenBrightness)
        val audio = TestHost.app.getSystemService(AudioManager::class.java)!!
        assertEquals("媒体音量已调到 50%", call("self.audio.set_volume", """{"percent":50}"""))
        // Integer division: a maximum of 15 would expect 7.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        for ((on, text) in listOf(true to "屏幕保持常亮", false to "屏幕恢复自动熄灭")) {
            assertEquals(text, call("self.screen.set_keep_on", """{"on":$on}"""))
            assertEquals(on, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        }
        // 5000 ms is clamped to 1000 ms, which is what the vibrator shadow records.
        assertEquals("已震动 1000 毫秒", call("self.device.vibrate", """{"duration_ms":5000}"""))
        assertEquals(1000L, shadowOf(TestHost.app.getSystemService(Vibrator::class.java)).milliseconds)
        assertEquals("手电筒已打开", call("self.flashlight.set", """{"on":true}"""))
        assertTrue(shadowOf(cameras).getTorchMode("0"))

        // navigation: an empty destination is asked for; each map app falls back to the next, the web map last
        assertEquals("请告诉我要导航到哪里", call("self.navigation.open", """{"destination":"  "}"""))
        // No activity can handle any map link yet, so the tool reports failure instead of starting
        // anything.
        assertEquals("手机上没有可用的地图应用，无法导航到广州塔", call("self.navigation.open", """{"destination":"广州塔"}"""))
        mapApp("https")
        assertEquals("已打开浏览器地图，目的地：广州塔", call("self.navigation.open", """{"destination":"广州塔"}"""))
        // nextStartedActivity removes the intent from the queue, so the next check sees only the
        // amap launch.
        assertEquals("https://map.baidu.com/direction?destination=" + Uri.encode("广州塔"), shadowOf(TestHost.app).nextStartedActivity.dataString)
        mapApp("androidamap")
        // With both apps present, the amap scheme wins over the https web map, and walking mode
        // adds "&t=0" to the link.
        assertEquals("已打开高德地图，目的地：广州塔", call("self.navigation.open", """{"destination":"广州塔","mode":"walking"}"""))
        assertTrue(shadowOf(TestHost.app).nextStartedActivity.dataString!!.endsWith("&t=0"))

        val caps = call("self.device.capabilities")
        assertTrue(caps, caps.contains("、手电筒、震动、") && caps.endsWith("本机没有红外发射器，空调遥控不可用。"))
    }

    @Test fun protocolErrorsAndTheToolList() {
        // the stand-in sends initialize (id 1) and tools/list (id 2) after its hello
        val answers = { n: Int -> TestHost.received("mcp") { it.getJSONObject("payload").optInt("id") == n }.getJSONObject("payload") }
        assertEquals("2024-11-05", answers(1).getJSONObject("result").getString("protocolVersion"))
        val list = answers(2).getJSONObject("result").getJSONArray("tools")
        val names = (0 until list.length()).map { list.getJSONObject(it).getString("name") }
        assertTrue(names.toString(), names.containsAll(listOf("self.flashlight.set", "self.device.vibrate", "self.navigation.open", "self.camera.take_photo")))
        // No ac tools are listed, because this host has no infrared emitter.
        assertTrue(names.none { it.startsWith("self.ac.") })

        // An unknown tool still gets a normal result, marked with isError, while an unknown method
        // gets JSON-RPC error -32601.
        val unknown = rpc("tools/call", JSONObject().put("name", "self.coffee.brew")).getJSONObject("result")
        assertTrue(unknown.getBoolean("isError"))
        assertEquals(-32601, rpc("resources/list").getJSONObject("error").getInt("code"))
        // A notification carries no id, so nothing is awaited and no reply is expected.
        TestHost.push(JSONObject().put("type", "mcp").put("payload", JSONObject().put("jsonrpc", "2.0").put("method", "notifications/initialized")))
        assertEquals("{}", rpc("ping").getJSONObject("result").toString())
        // replies to ids 1, 2 and the three requests above; none to the notification
        assertEquals(5, TestHost.server.received.count { it.optString("type") == "mcp" })
    }
}
