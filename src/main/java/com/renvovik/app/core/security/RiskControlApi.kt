/*
 * Talks to a risk backend over HTTP with JSON: it fetches a policy of environment rules, posts
 * device info plus detection flags to get an allow/warn decision, and posts logs and events. Every
 * call blocks the calling thread and opens its own HttpURLConnection. Any exception or non-zero
 * "code" field becomes null or false instead of propagating. The three POST methods share
 * postJson, which returns the body text whatever the HTTP status, so only the JSON "code" decides
 * success. getDefaultPolicy builds a fixed policy locally without any network call.
 */
package com.renvovik.app.core.security

import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * 风控后端 API 客户端
 */
object RiskControlApi {

    private const val TAG = "RiskControlApi"
    private const val BASE_URL = "https://riskbackend.example"
    private const val POLICY_URL = "$BASE_URL/risk/policy"
    private const val CHECK_URL = "$BASE_URL/risk/check"
    private const val LOG_URL = "$BASE_URL/risk/log"
    private const val REPORT_URL = "$BASE_URL/risk/report"
    /**
     * Both timeouts are in milliseconds and are set on every connection: 8000 ms to connect, 10000
     * ms to read.
     */
    private const val CONNECT_TIMEOUT = 8000
    private const val READ_TIMEOUT = 10000

    /**
     * When parsed from the server, refreshIntervalHours falls back to 24 if the field is absent.
     */
    data class Policy(
        val version: String,
        val privacyPolicyVersion: String,
        val envRules: List<EnvRule>,
        val refreshIntervalHours: Int
    )

    /**
     * Parsed rules fall back to level "medium" and severity 1 when those fields are missing; id
     * and name are required.
     */
    data class EnvRule(
        val id: String,
        val name: String,
        val level: String,
        val severity: Int
    )

    data class RiskCheckResult(
        val allow: Boolean,
        val riskScore: Int,
        val riskLevel: String,
        val warnings: List<String>,
        val shouldWarn: Boolean,
        val matchedRules: List<EnvRule>
    )

    /** 获取服务器最新策略 */
    fun fetchPolicy(): Policy? {
        return try {
            val conn = URL(POLICY_URL).openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = CONNECT_TIMEOUT
            conn.readTimeout = READ_TIMEOUT

            // Reading responseCode sends the request; any status other than 200 returns null
            // without reading a body.
            if (conn.responseCode != 200) {
                Log.w(TAG, "fetchPolicy HTTP ${conn.responseCode}")
                conn.disconnect()
                return null
            }

            val response = BufferedReader(InputStreamReader(conn.inputStream, "UTF-8")).use { it.readText() }
            conn.disconnect()

            val json = JSONObject(response)
            // A missing "code" counts as -1, so a body like {"data":{}} is rejected the same way
            // as an explicit error code.
            if (json.optInt("code", -1) != 0) {
                Log.w(TAG, "fetchPolicy code != 0: $response")
                return null
            }

            // getJSONObject, getJSONArray and getString throw when data, policy, env_rules,
            // version, privacy_policy_version, or a rule's id or name is missing. The catch turns
            // that into null, so one malformed rule discards the whole policy.
            val pData = json.getJSONObject("data").getJSONObject("policy")
            val rulesArr = pData.getJSONArray("env_rules")
            val rules = mutableListOf<EnvRule>()
            for (i in 0 until rulesArr.length()) {
                val r = rulesArr.getJSONObject(i)
                rules.add(EnvRule(
                    id = r.getString("id"),
                    name = r.getString("name"),
                    level = r.optString("level", "medium"),
                    severity = r.optInt("severity", 1)
                ))
            }

            Policy(
                version = pData.getString("version"),
                privacyPolicyVersion = pData.getString("privacy_policy_version"),
                envRules = rules,
                refreshIntervalHours = pData.optInt("refresh_interval_hours", 24)
            ).also {
                Log.i(TAG, "Fetched policy v${it.version}, ${it.envRules.size} env rules")
            }
        } catch (e: Exception) {
            // Network, stream and JSON parse errors all end here and yield null.
            Log.w(TAG, "fetchPolicy failed: ${e.message}")
            null
        }
    }

    /** 上传检测数据，返回风控决策 */
    fun checkRisk(
        androidId: String,
        deviceModel: String,
        osVersion: String,
        envResult: Map<String, Boolean>
    ): RiskCheckResult? {
        return try {
            val body = JSONObject().apply {
                put("device_info", JSONObject().apply {
                    put("android_id", androidId)
                    put("device_model", deviceModel)
                    put("os_version", osVersion)
                })
                put("env_result", JSONObject().apply {
                    // Each map entry becomes a boolean field keyed by its detection name; an empty
                    // map sends an empty env_result object.
                    envResult.forEach { (k, v) -> put(k, v) }
                })
            }

            // postJson returns error bodies too, so an HTTP failure is only detected through the
            // JSON code; a non-JSON body makes JSONObject throw, and the catch below handles it.
            val response = postJson(CHECK_URL, body)
            val json = JSONObject(response)
            if (json.optInt("code", -1) != 0) return null

            val data = json.getJSONObject("data")
            // matched_env_rules is optional and an absent array gives an empty list, but a present
            // entry without id or name throws and the whole result becomes null.
            val matchedRulesArr = data.optJSONArray("matched_env_rules")
            val matchedRules = mutableListOf<EnvRule>()
            matchedRulesArr?.let {
                for (i in 0 until it.length()) {
                    val r = it.getJSONObject(i)
                    matchedRules.add(EnvRule(
                        id = r.getString("id"),
                        name = r.getString("name"),
                        level = r.optString("level", "medium"),
                        severity = r.optInt("severity", 1)
                    ))
                }
            }

            val warningsList = mutableListOf<String>()
            data.optJSONArray("warnings")?.let {
                for (i in 0 until it.length()) warningsList.add(it.getString(i))
            }

            // Missing fields fall back to allow=true, risk_score 10, "low" and should_warn=false,
            // so a response of {"code":0,"data":{}} allows the device with no warnings.
            RiskCheckResult(
                allow = data.optBoolean("allow", true),
                riskScore = data.optInt("risk_score", 10),
                riskLevel = data.optString("risk_level", "low"),
                warnings = warningsList,
                shouldWarn = data.optBoolean("should_warn", false),
                matchedRules = matchedRules
            )
        } catch (e: Exception) {
            Log.w(TAG, "checkRisk failed: ${e.message}")
            null
        }
    }

    /** 上报日志 */
    fun reportLog(
        androidId: String, deviceModel: String, osVersion: String,
        logType: String, logData: String, timestamp: Long = System.currentTimeMillis() / 1000
    ): Boolean {
        // The default timestamp is Unix seconds, evaluated at each call, not milliseconds.
        return try {
            val body = JSONObject().apply {
                put("device_info", JSONObject().apply {
                    put("android_id", androidId)
                    put("device_model", deviceModel)
                    put("os_version", osVersion)
                })
                put("log_type", logType)
                put("log_data", logData)
                put("timestamp", timestamp)
            }
            val response = postJson(LOG_URL, body)
            // True only when the response parses as JSON and its code is 0; any failure, including
            // a thrown exception, gives false.
            JSONObject(response).optInt("code", -1) == 0
        } catch (e: Exception) {
            Log.w(TAG, "reportLog failed: ${e.message}")
            false
        }
    }

    /** 上报事件 */
    fun reportEvent(
        androidId: String, deviceModel: String, osVersion: String,
        eventType: String,
        content: String? = null,
        community: String? = null
    ): Boolean {
        return try {
            val body = JSONObject().apply {
                put("device_info", JSONObject().apply {
                    put("android_id", androidId)
                    put("device_model", deviceModel)
                    put("os_version", osVersion)
                })
                put("event_type", eventType)
                // Null content or community is left out of the body entirely rather than sent as a
                // JSON null.
                if (content != null) put("content", content)
                if (community != null) put("community", community)
            }
            val response = postJson(REPORT_URL, body)
            JSONObject(response).optInt("code", -1) == 0
        } catch (e: Exception) {
            Log.w(TAG, "reportEvent failed: ${e.message}")
            false
        }
    }

    /**
     * Nothing is caught here, so connection, write and read exceptions propagate to the calling
     * method's catch block.
     */
    private fun postJson(urlStr: String, body: JSONObject): String {
        val conn = URL(urlStr).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.connectTimeout = CONNECT_TIMEOUT
        conn.readTimeout = READ_TIMEOUT
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")

        // The body must be written before responseCode is read, because reading the status sends
        // the request. The use block closes the writer, which flushes it.
        OutputStreamWriter(conn.outputStream, "UTF-8").use { it.write(body.toString()) }

        val responseCode = conn.responseCode
        val response = if (responseCode == 200) {
            BufferedReader(InputStreamReader(conn.inputStream, "UTF-8")).use { it.readText() }
        } else {
            // For non-200 statuses the error stream is read when present. Otherwise the input
            // stream is used, which returns the body for codes such as 201 and throws for error
            // codes, reaching the caller's catch.
            BufferedReader(InputStreamReader(conn.errorStream ?: conn.inputStream, "UTF-8")).use { it.readText() }
        }
        conn.disconnect()
        return response
    }

    /** 默认策略 */
    fun getDefaultPolicy(): Policy {
        // Thirteen rules with levels high, medium or low and severities from 1 to 4, for example
        // xposed and frida at 4 and vpn at 1.
        val defaultRules = listOf(
            EnvRule("root_magisk", "Root权限(Magisk)", "high", 3),
            EnvRule("root_su", "Root权限(SuperSU)", "high", 3),
            EnvRule("emulator", "模拟器环境", "high", 3),
            EnvRule("developer_mode", "开发者模式", "medium", 1),
            EnvRule("xposed", "Xposed/LSPosed框架", "high", 4),
            EnvRule("frida", "Frida动态注入", "high", 4),
            EnvRule("shizuku", "Shizuku权限管理", "medium", 2),
            EnvRule("vpn", "VPN/代理连接", "low", 1),
            EnvRule("proxy", "HTTP代理设置", "low", 1),
            EnvRule("packet_capture", "网络抓包工具", "medium", 2),
            EnvRule("debugger", "调试器/ADB连接", "medium", 2),
            EnvRule("app_modifier", "应用修改工具", "high", 3),
            EnvRule("multi_instance", "多开/分身环境", "medium", 2)
        )
        // The "-default" suffix on the version separates this policy from server policies, and the
        // 24-hour refresh matches fetchPolicy's fallback.
        return Policy(
            version = "2.0.0-default",
            privacyPolicyVersion = "1.1.1",
            envRules = defaultRules,
            refreshIntervalHours = 24
        )
    }
}
