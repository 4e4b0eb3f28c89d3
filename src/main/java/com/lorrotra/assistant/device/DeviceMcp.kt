/*
 * Exposes this phone's controls to a language model as a JSON-RPC 2.0 tool server in the MCP
 * style: handle reads the request method, then answers the handshake or ping, lists the tools, or
 * routes tools/call to callTool. tools builds the advertised catalogue with JSON schemas, adding
 * flashlight, vibration and air-conditioner entries only when the DeviceTools flags report that
 * hardware. callTool picks a branch by matching text in the tool name, clamps the arguments, and
 * hands off to the avatar view, the scene and photo lambdas, the camera switch or DeviceTools.
 * Results come back either as MCP text content or as a RESPONSE action, and response or error
 * wraps every reply with the request id.
 */
package com.lorrotra.assistant.device

import com.lorrotra.assistant.avatar.AvatarView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 设备端 MCP 服务端（JSON-RPC 2.0）。
 * 让大模型拿到这台手机的可控工具：切换数字人/背景/表情/动作、调亮度/音量、
 * 常亮、震动、手电、红外空调、导航，以及观看识别当前画面。
 *
 * 看画面单独注册为 get_scene_info，与 take_photo 的拍照识别分开。
 */
class DeviceMcp(
    private val avatarProvider: () -> AvatarView?,
    private val sceneProvider: suspend () -> String,
    /** 拍照+视觉识别，入参为发给视觉模型的问题（可为空）。供 self.camera.take_photo 用。 */
    private val photoTaker: suspend (String?) -> String,
    /** 切换摄像头，返回给用户的结果文本。 */
    private val cameraControl: (String) -> String,
    private val tools: DeviceTools
) {

    /**
     * Returns the JSON-RPC reply for one request, or null when no reply should be sent; for an
     * unknown method it replies only when the request carries an id, so a notification with an
     * unknown method gets nothing back.
     */
    suspend fun handle(payload: JSONObject): JSONObject? {
        val method = payload.optString("method", "")
        // opt gives null when the request has no id; that null is what separates notifications
        // from calls in the fallback branch.
        val id = payload.opt("id")
        when (method) {
            "initialize" -> return response(id, JSONObject().apply {
                put("protocolVersion", "2024-11-05")
                put("capabilities", JSONObject().apply { put("tools", JSONObject()) })
                put("serverInfo", JSONObject().apply {
                    put("name", "aido-android")
                    put("version", "1.1.0-m2")
                })
            })
            "tools/list" -> return response(id, JSONObject().apply { put("tools", tools()) })
            "tools/call" -> {
                // Missing params or arguments become empty objects, so the tool still runs and
                // each argument falls back to its default in callTool.
                val params = payload.optJSONObject("params") ?: JSONObject()
                val name = params.optString("name", "")
                val args = params.optJSONObject("arguments") ?: JSONObject()
                // Tool failures are not sent as JSON-RPC errors: an unknown tool name still gets a
                // result, which carries isError from errorContent.
                return response(id, callTool(name, args))
            }
            "notifications/initialized" -> return null   // 通知，无需回复
            "ping" -> return response(id, JSONObject())
            else -> return if (id == null) null else error(id, -32601, "method not found: $method") // 无 id 的通知不回复
        }
    }

    /**
     * Builds a fresh catalogue on every tools/list call. No entry has a required list, so the
     * model may leave out any argument and callTool supplies the defaults. The client sees the
     * entries in this order, with the capability self-check first.
     */
    private fun tools(): JSONArray = JSONArray().apply {
        // 设备能力自检：放第一个，列出本机支持哪些能力
        put(tool(
            "self.device.capabilities",
            "查询这台手机支持哪些可控能力，以及红外发射器、手电筒等自检信息",
            JSONObject()
        ))
        // 拍照+视觉识别
        put(tool(
            "self.camera.take_photo",
            "拍一张照片并做一次视觉识别（会开快门，约 3~5 秒）。只在用户明确要求拍照、或需要看清细节（文字/标签/牌子）时调用。只是问「你看到什么/有人吗/几个人」请用 get_scene_info，不要拍照。",
            schema("question", "string", "引导视觉识别的问题，可为空")
        ))
        // 实时场景：直接读摄像头画面里有什么
        put(tool(
            "get_scene_info",
            "实时读取摄像头画面里有什么。用户问「你看到什么/前面有什么/有人吗/几个人」时使用。",
            JSONObject()
        ))
        // 切换前后摄像头
        put(tool(
            "self.camera.switch_lens",
            "切换前后摄像头。用户说「换前置/换后置/切换摄像头」时使用。",
            JSONObject()
        ))
        // The enum only limits what the model is told; callTool forwards whatever string arrives
        // and uses its default only when the key is absent.
        put(tool("self.digital_human.set_model", "切换数字人角色。",
            schemaEnum("model", "角色名", listOf("hiyori", "natori"))))
        put(tool("self.digital_human.set_background", "切换数字人背景，0 到 2 共三张。",
            schemaInt("index", "背景序号 0、1、2", 0, 2)))
        put(tool("self.digital_human.set_expression",
            "做表情（会同时带一个配套小动作）。用户说「笑一个/难过一点/生气/惊讶/害羞/思考一下」时调用。",
            schemaEnum("emotion", "情绪",
                listOf("happy", "laughing", "funny", "sad", "crying", "angry", "surprised", "thinking", "blushing", "neutral"))))
        put(tool("self.digital_human.play_motion",
            "做肢体动作。wave=抬手挥动，nod_head=被摸头，shake=晃动，surprise=吓一跳，idle=待机。",
            schemaEnum("motion", "动作", listOf("wave", "nod_head", "shake", "surprise", "idle"))))
        // Built inline because it has two properties; the 1 to 30 range here matches the clamp
        // applied in callTool.
        put(tool("self.digital_human.set_eyes",
            "让数字人闭眼或睁眼。用户说「闭上眼睛/闭眼十秒/睁开眼」时必须调用，不要只口头说「我闭上了」。",
            JSONObject().apply {
                put("closed", JSONObject().apply { put("type", "boolean"); put("description", "true 闭眼，false 睁眼") })
                put("seconds", JSONObject().apply {
                    put("type", "integer")
                    put("description", "闭眼持续秒数，到点自动睁开")
                    put("minimum", 1)
                    put("maximum", 30)
                })
            }))
        // These ranges mirror the coerceIn limits in callTool, so changing one side means changing
        // the other.
        put(tool("self.digital_human.set_pose",
            "把数字人的头/身体摆到指定角度并保持几秒。yaw 左右(负=左)，pitch 上下(正=抬头)，roll 歪头(正=右)。",
            JSONObject().apply {
                put("yaw", JSONObject().apply { put("type", "integer"); put("description", "左右转头 -38~38"); put("minimum", -38); put("maximum", 38) })
                put("pitch", JSONObject().apply { put("type", "integer"); put("description", "上下抬头 -24~24"); put("minimum", -24); put("maximum", 24) })
                put("roll", JSONObject().apply { put("type", "integer"); put("description", "歪头 -20~20"); put("minimum", -20); put("maximum", 20) })
                put("seconds", JSONObject().apply { put("type", "integer"); put("description", "保持秒数"); put("minimum", 1); put("maximum", 60) })
            }))
        // Typed as number rather than integer because the zoom levels are fractional; callTool
        // reads it with optDouble and clamps it to 1.0–3.2.
        put(tool("self.digital_human.set_zoom",
            "调整数字人画面远近：1.0 全身，2.0 半身，2.6 上半身，3.2 脸部特写。",
            JSONObject().put("zoom", JSONObject().apply {
                put("type", "number")
                put("description", "缩放倍数 1.0~3.2")
                put("minimum", 1.0)
                put("maximum", 3.2)
            })))
        put(tool("self.digital_human.reset", "把数字人恢复默认：表情、姿势、闭眼、缩放全部复位。", JSONObject()))
        // callTool does not clamp the brightness or volume percent; the value goes straight to
        // DeviceTools.
        put(tool("self.screen.set_brightness",
            "把当前页面屏幕亮度调到指定百分比（只影响本 App 窗口，不改系统设置）",
            schemaInt("percent", "亮度百分比 1 到 100", 1, 100)))
        put(tool("self.audio.set_volume", "把手机媒体音量调到指定百分比",
            schemaInt("percent", "音量百分比 0 到 100", 0, 100)))
        put(tool("self.screen.set_keep_on", "让屏幕保持常亮或恢复自动熄灭。",
            schemaBool("on", "true 常亮")))
        // Both fields are free-form strings; mode is described but not an enum, and callTool
        // defaults it to driving when it is absent.
        put(tool("self.navigation.open",
            "调起手机地图 App 导航到指定地点。用户说「导航去XX/带我去XX/怎么去XX」时调用。destination 直接传中文地名（如「广州塔」），不需要坐标。",
            JSONObject().apply {
                put("destination", JSONObject().apply { put("type", "string"); put("description", "目的地中文名称") })
                put("mode", JSONObject().apply { put("type", "string"); put("description", "出行方式：driving 驾车（默认）/ walking 步行 / transit 公交") })
            }))
        // 硬件相关工具按本机能力注册，没有的能力不注册
        if (tools.hasFlashlight) {
            // Listed only when DeviceTools reports the hardware, so the catalogue omits tools this
            // phone lacks.
            put(tool("self.flashlight.set", "打开或关闭手机手电筒",
                schemaBool("on", "true 打开，false 关闭")))
        }
        if (tools.hasVibrator) {
            put(tool("self.device.vibrate", "让手机震动一下，可用于提醒或确认",
                schemaInt("duration_ms", "震动时长毫秒 10 到 1000", 10, 1000)))
        }
        if (tools.hasIrEmitter) {
            // The schema makes every property optional; callTool turns each absent field into null
            // before calling acSet.
            put(tool("self.ac.set",
                "设置格力空调的完整状态（开关、模式、温度、风速、摆风）。遥控是整帧状态，每次都要带完整状态。",
                JSONObject().apply {
                    put("power", JSONObject().apply { put("type", "boolean"); put("description", "是否开机") })
                    put("mode", JSONObject().apply { put("type", "string"); put("description", "auto/cool/dry/fan/heat") })
                    put("temperature", JSONObject().apply { put("type", "integer"); put("description", "16~30℃"); put("minimum", 16); put("maximum", 30) })
                    put("fan", JSONObject().apply { put("type", "string"); put("description", "auto/low/medium/high") })
                    put("swing", JSONObject().apply { put("type", "boolean"); put("description", "是否自动摆风") })
                }))
            put(tool("self.ac.power",
                "打开或关闭格力空调，保持当前温度模式风速不变",
                schemaBool("on", "true 开机")))
            put(tool("self.ac.set_temperature", "把格力空调调到指定温度",
                schemaInt("temperature", "目标温度摄氏度 16 到 30", 16, 30)))
            // Takes no arguments; callTool runs it on the IO dispatcher and returns the probe text
            // as a direct answer.
            put(tool("self.ac.probe",
                "格力空调试码：依次用 YAW1F、YBOFB、YX1FSF 三种遥控协议各发射一帧开机码，让用户确认哪种有反应。",
                JSONObject()))
        }
    }

    private fun schemaBool(key: String, desc: String) = JSONObject().apply {
        put(key, JSONObject().apply { put("type", "boolean"); put("description", desc) })
    }

    /**
     * Produces a one-key properties map with integer bounds, e.g. ("index", …, 0, 2) gives
     * {"index":{"type":"integer","description":…,"minimum":0,"maximum":2}}.
     */
    private fun schemaInt(key: String, desc: String, min: Int, max: Int) = JSONObject().apply {
        put(key, JSONObject().apply {
            put("type", "integer"); put("description", desc)
            put("minimum", min); put("maximum", max)
        })
    }

    private fun schemaEnum(key: String, desc: String, values: List<String>) = JSONObject().apply {
        put(key, JSONObject().apply {
            put("type", "string"); put("description", desc)
            put("enum", JSONArray(values))
        })
    }

    /**
     * Wraps a properties map as an object-typed inputSchema, which is the shape every tools/list
     * entry carries.
     */
    private fun tool(name: String, desc: String, props: JSONObject) = JSONObject().apply {
        put("name", name)
        put("description", desc)
        put("inputSchema", JSONObject().apply {
            put("type", "object")
            put("properties", props)
        })
    }

    /**
     * A variant without bounds, used for take_photo's free-text question; the type is passed in
     * rather than fixed.
     */
    private fun schema(key: String, type: String, desc: String) = JSONObject().apply {
        put(key, JSONObject().apply { put("type", type); put("description", desc) })
    }

    /**
     * Branches are tested from top to bottom with contains, endsWith or startsWith, so their order
     * matters: a new tool whose name contains an earlier fragment, such as vibrate or navigation,
     * would be caught by that branch. Avatar branches accept a null view; the call is skipped but
     * the confirmation text is still returned.
     */
    private suspend fun callTool(name: String, args: JSONObject): JSONObject {
        val short = name.substringAfterLast('.')
        // Fetched once per call, before the name is examined, so the provider runs even for tools
        // that never touch the avatar.
        val digital = avatarProvider()
        // 设备能力自检（早返回）
        if (name.endsWith("capabilities")) return content(tools.capabilitiesText())
        // 实时场景：直接答案
        if (name.contains("scene_info") || short == "get_scene_info") return direct(sceneProvider())
        // 拍照+视觉识别
        if (name.contains("take_photo")) {
            // 问题为空时传 null
            val q = args.optString("question", "").takeIf { it.isNotBlank() }
            // A blank or whitespace-only question becomes null, so photoTaker receives null rather
            // than an empty string.
            return direct(photoTaker(q))
        }
        // 切换前后摄像头
        if (name.contains("switch_lens")) return direct(cameraControl("switch"))
        // 数字人
        if (name.contains("set_model")) {
            // The default applies only when the key is absent; any string the model sends is
            // passed to setModel.
            val model = args.optString("model", "hiyori")
            digital?.setModel(model); return content("数字人已切换为 $model")
        }
        if (name.contains("set_background")) {
            // Out-of-range indexes are clamped, e.g. 5 becomes 2, and the reply then says 第 3 张
            // because the message shows idx + 1.
            val idx = args.optInt("index", 0).coerceIn(0, 2)
            digital?.setBackground(idx); return content("背景已切换为第 ${idx + 1} 张")
        }
        if (name.contains("set_expression")) {
            // Accepts expression as an alternative key, then falls back to neutral when neither
            // key is present.
            val emotion = args.optString("emotion", args.optString("expression", "neutral"))
            digital?.setEmotion(emotion); return content("表情已切换：$emotion")
        }
        if (name.contains("play_motion")) {
            val motion = args.optString("motion", "idle")
            digital?.playMotion(motion); return content("动作已播放：$motion")
        }
        if (name.contains("set_eyes")) {
            val closed = args.optBoolean("closed", false)
            // seconds defaults to 10 and is clamped even when the eyes are being opened, e.g. 45
            // becomes 30.
            val seconds = args.optInt("seconds", 10).coerceIn(1, 30)
            digital?.setEyes(closed, seconds)
            return content(if (closed) "数字人已经闭上眼睛，$seconds 秒后自动睁开" else "数字人已经睁开眼")
        }
        if (name.contains("set_pose")) {
            // Each angle is clamped to its schema range on its own, e.g. yaw -50 becomes -38 while
            // pitch 10 is kept; seconds defaults to 5.
            val yaw = args.optInt("yaw", 0).coerceIn(-38, 38)
            val pitch = args.optInt("pitch", 0).coerceIn(-24, 24)
            val roll = args.optInt("roll", 0).coerceIn(-20, 20)
            val seconds = args.optInt("seconds", 5).coerceIn(1, 60)
            digital?.setPose(yaw, pitch, roll, seconds)
            return content("数字人已转向：左右 $yaw，上下 $pitch，歪头 $roll，保持 $seconds 秒")
        }
        if (name.contains("set_zoom")) {
            // Read as a double and narrowed to Float before clamping; 4.0 becomes 3.2, and a
            // missing zoom gives 2.0, the half-body level.
            val zoom = args.optDouble("zoom", 2.0).toFloat().coerceIn(1f, 3.2f)
            digital?.setZoom(zoom)
            return content("数字人画面缩放已调到 $zoom")
        }
        // Requires both fragments, so only the digital_human reset matches here.
        if (name.contains("digital_human") && name.endsWith("reset")) {
            digital?.reset(); return content("数字人已复位")
        }
        // 硬件
        if (name.contains("set_brightness")) {
            // Brightness and volume default to 60 when percent is missing.
            return content(tools.setBrightnessPercent(args.optInt("percent", 60)))
        }
        if (name.contains("set_volume")) {
            return content(tools.setVolumePercent(args.optInt("percent", 60)))
        }
        if (name.contains("set_keep_on")) {
            return content(tools.setKeepScreenOn(args.optBoolean("on", true)))
        }
        if (name.contains("vibrate")) {
            return content(tools.vibrate(args.optInt("duration_ms", 150)))
        }
        // Matches any name containing navigation; an empty destination is still passed to
        // openNavigation.
        if (name.contains("navigation")) {
            val dest = args.optString("destination", "")
            val mode = args.optString("mode", "driving")
            return content(tools.openNavigation(dest, mode))
        }
        if (name.contains("flashlight")) {
            return content(tools.setTorch(args.optBoolean("on", true)))
        }
        // 空调系列：按前缀匹配
        if (name.startsWith("self.ac")) {
            // 红外发码切到 IO 线程执行
            return withContext(Dispatchers.IO) {
                // Within the ac group, probe and set_temperature are tested before the
                // endsWith("power") check, and every other name, including self.ac.set, falls to
                // the full-state branch.
                when {
                    name.contains("probe") -> direct(tools.acProbe())
                    name.contains("set_temperature") -> direct(tools.acSetTemperature(args.optInt("temperature", 26)))
                    name.endsWith("power") -> direct(tools.acPower(args.optBoolean("on", true)))
                    else -> {
                        // has() tells an absent key apart from false, so a call carrying only
                        // temperature passes null, not false, for power and swing.
                        val power: Boolean? = if (args.has("power")) args.optBoolean("power") else null
                        // Blank strings count as absent, so an empty mode and a missing mode both
                        // reach acSet as null.
                        val mode: String? = args.optString("mode", "").ifBlank { null }
                        val temp: Int? = if (args.has("temperature")) args.optInt("temperature") else null
                        val fan: String? = args.optString("fan", "").ifBlank { null }
                        val swing: Boolean? = if (args.has("swing")) args.optBoolean("swing") else null
                        direct(tools.acSet(power, mode, temp, fan, swing))
                    }
                }
            }
        }
        // Reached when no branch matched, including names that are not in the listed tools.
        return errorContent("未知工具：$name")
    }

    /**
     * The standard MCP tool result: a content array holding one text item.
     */
    private fun content(text: String): JSONObject {
        return JSONObject().apply {
            put("content", JSONArray().apply {
                put(JSONObject().apply { put("type", "text"); put("text", text) })
            })
        }
    }

    /** 直接答案：以 RESPONSE 动作返回文本。 */
    private fun direct(text: String): JSONObject = JSONObject().apply {
        // Not MCP content: the caller gets an action/response pair, used for the scene, photo,
        // lens and air-conditioner replies.
        put("action", "RESPONSE")
        put("response", text)
    }

    /**
     * Same shape as content plus isError set to true, so the client treats the message as a failed
     * tool call.
     */
    private fun errorContent(msg: String): JSONObject {
        return JSONObject().apply {
            put("isError", true)
            put("content", JSONArray().apply {
                put(JSONObject().apply { put("type", "text"); put("text", msg) })
            })
        }
    }

    private fun response(id: Any?, result: JSONObject): JSONObject {
        return JSONObject().apply {
            put("jsonrpc", "2.0")
            // In org.json, put with a null value removes the key, so a missing id is written as
            // JSONObject.NULL to keep "id": null in the reply.
            put("id", id ?: JSONObject.NULL)
            put("result", result)
        }
    }

    /**
     * Used only for unknown methods, with -32601, JSON-RPC's method-not-found code.
     */
    private fun error(id: Any?, code: Int, message: String): JSONObject {
        return JSONObject().apply {
            put("jsonrpc", "2.0")
            put("id", id ?: JSONObject.NULL)
            put("error", JSONObject().apply {
                put("code", code)
                put("message", message)
            })
        }
    }
}
