/*
 * Gates device-environment checks behind a stored consent, runs them on a worker thread and shows
 * the results as dialogs on the main thread. onAppStart reads the consent flag and version from
 * private preferences. It either shows the consent dialog, whose agree button leads to
 * performCheck, or calls performCheck directly. performCheck gets a policy, runs DeviceRiskChecker
 * against its rules, reports to RiskControlApi, saves timestamps, then posts a warning chosen from
 * the server verdict or the local results. The singleton fields currentPolicy, isChecking and
 * lastEnvResult hold state between calls, while onPostAction reports events without looking at
 * consent.
 */
package com.renvovik.app.core.security

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log

@Suppress("unused") // Public API
object AntiCheatManager {

    private const val TAG = "AntiCheatManager"
    /**
     * One preferences file holds every key below and is read by onAppStart, performCheck, the
     * consent dialog and isPrivacyAgreed.
     */
    private const val PREF_NAME = "anti_cheat_v2"
    private const val KEY_PRIVACY_AGREED = "privacy_agreed"
    private const val KEY_PRIVACY_VERSION = "privacy_version"
    private const val KEY_POLICY_VERSION = "policy_version"
    private const val KEY_LAST_CHECK_TIME = "last_check_time"
    /**
     * Consent counts only when the stored version equals this exact string. Changing it
     * invalidates every earlier agreement, so onAppStart shows the dialog again.
     */
    private const val REQUIRED_PRIVACY_VERSION = "1.1.1"

    /**
     * Set by performCheck once a policy is obtained. It stays null until then, so
     * getCurrentPolicyVersion returns "unknown" before the first check reaches that step.
     */
    private var currentPolicy: RiskControlApi.Policy? = null
    /**
     * Set on the calling thread before the worker starts and cleared in the worker's finally
     * block, so a call made while a check runs returns at once.
     */
    private var isChecking = false
    
    /**
     * Maps each rule id to whether it was detected in the latest check. It is empty until a check
     * finishes its device step, and each check replaces it rather than merging.
     */
    var lastEnvResult: Map<String, Boolean> = emptyMap()
        private set

    fun onAppStart(context: Context) {
        Log.i(TAG, "=== AntiCheatManager v3.0 onAppStart ===")

        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val privacyAgreed = prefs.getBoolean(KEY_PRIVACY_AGREED, false)
        val privacyVersion = prefs.getString(KEY_PRIVACY_VERSION, "")

        // Both conditions must hold: agreed=true with a stored version of "1.0" still shows the
        // dialog.
        if (!privacyAgreed || privacyVersion != REQUIRED_PRIVACY_VERSION) {
            showPrivacyDialog(context, prefs)
        } else {
            performCheck(context, prefs)
        }
    }

    /**
     * A caller may pass an existing prefs instance. When it is null, the same named file is opened
     * here.
     */
    fun performCheck(context: Context, prefs: SharedPreferences? = null) {
        if (isChecking) {
            // The caller gets no signal that it was skipped; only the running check produces
            // results.
            Log.w(TAG, "Check already in progress, skipping")
            return
        }
        isChecking = true

        val sharedPrefs = prefs ?: context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

        // Network and device work run off the main thread, and every dialog is posted back to the
        // main looper.
        Thread {
            try {
                Log.i(TAG, "Starting environment check...")

                // When the server returns no policy, the built-in default is used, so the check
                // always runs with some rule set.
                val policy = RiskControlApi.fetchPolicy() ?: run {
                    Log.w(TAG, "Failed to fetch policy from server, using default")
                    RiskControlApi.getDefaultPolicy()
                }
                currentPolicy = policy

                Log.i(TAG, "Using policy v${policy.version}, ${policy.envRules.size} rules")

                Log.i(TAG, "Running device checks...")
                val envResult = DeviceRiskChecker.checkByPolicy(context, policy.envRules)
                lastEnvResult = envResult
                // Counts only true entries: {root=true, vpn=false, debug=true} gives 2.
                val detectedRisks = envResult.count { it.value }

                Log.i(TAG, "Detection complete: $detectedRisks risks found")
                // Each detected id is logged by its rule name, or by the id itself when no rule in
                // the policy has that id.
                envResult.entries.filter { it.value }.forEach { (id, _) ->
                    val ruleName = policy.envRules.find { it.id == id }?.name ?: id
                    Log.w(TAG, "  -> DETECTED: $ruleName")
                }

                val androidId = getAndroidId(context)
                val deviceModel = Build.MODEL
                val osVersion = Build.VERSION.RELEASE

                Log.i(TAG, "Reporting to server...")
                // checkResult may be null, in which case the dialog choice below depends only on
                // local detections.
                val checkResult = RiskControlApi.checkRisk(
                    androidId, deviceModel, osVersion, envResult
                )

                // An environment log is sent only when something was detected, with the rule names
                // joined by "; ".
                if (detectedRisks > 0) {
                    val riskNames = DeviceRiskChecker.getDetectedRiskNames(envResult, policy.envRules).joinToString("; ")
                    RiskControlApi.reportLog(androidId, deviceModel, osVersion, "environment", riskNames)
                    Log.i(TAG, "Environment risk reported to server: $riskNames")
                }

                // These run only if no earlier step threw. Each is a separate edit applied
                // asynchronously.
                sharedPrefs.edit().putLong(KEY_LAST_CHECK_TIME, System.currentTimeMillis()).apply()
                sharedPrefs.edit().putString(KEY_POLICY_VERSION, policy.version).apply()

                // Server verdict takes priority; otherwise fall back to a local warning
                Handler(Looper.getMainLooper()).postDelayed({
                    // Runs 500 ms later on the main thread. The finally block has usually cleared
                    // isChecking by then, so a new check can start while this warning is still
                    // pending.
                    try {
                        // If the server says warn, the detailed dialog is shown even when the
                        // local count is 0. Otherwise a local list is shown when at least one rule
                        // was detected, and nothing is shown when none was.
                        if (checkResult != null && checkResult.shouldWarn) {
                            showRiskWarning(context, checkResult.warnings, checkResult.matchedRules, detectedRisks)
                        } else if (detectedRisks > 0) {
                            val riskNames = DeviceRiskChecker.getDetectedRiskNames(envResult, policy.envRules)
                            showLocalRiskWarning(context, riskNames)
                        } else {
                            Log.i(TAG, "No risks detected, no warning needed")
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to show warning dialog: ${e.message}")
                        // A failure is reported with the local count, e.g. "dialog_show_failed:2".
                        RiskControlApi.reportLog(androidId, deviceModel, osVersion, "environment",
                            "dialog_show_failed:$detectedRisks")
                    }
                }, 500)

            } catch (e: Exception) {
                // Any exception in fetching, checking or reporting ends this check with no dialog
                // and no saved timestamp; it is only logged.
                Log.e(TAG, "performCheck error: ${e.message}", e)
            } finally {
                isChecking = false
            }
        }.start()
    }

    /**
     * Posted to the main looper so the dialog is built there whatever thread onAppStart was called
     * on.
     */
    private fun showPrivacyDialog(context: Context, prefs: SharedPreferences) {
        Handler(Looper.getMainLooper()).post {
            try {
                // The dialog cannot be cancelled, so the user must pick a button. Agree stores the
                // flag with the current version and starts a check. Decline clears both values.
                val builder = AlertDialog.Builder(context)
                    .setTitle("安全防护说明")
                    .setMessage(
                        "为了保护您和社区的安全，论坛广场会在以下情况检测设备环境：\n\n" +
                        "1. 每次启动APP时检测设备安全状态\n" +
                        "2. 检测项目包括：Root权限、模拟器、调试模式、Xposed/Frida框架、VPN/代理、抓包工具等\n" +
                        "3. 检测结果会匿名上报到服务器留存\n\n" +
                        "我们承诺：\n" +
                        "不收集IMEI、手机号等敏感信息\n" +
                        "不会因您拒绝而限制APP功能\n" +
                        "检测仅用于安全提醒，不会拦截您的发帖操作\n\n" +
                        "是否同意开启安全防护？"
                    )
                    .setCancelable(false)
                    .setPositiveButton("同意并继续") { _, _ ->
                        prefs.edit()
                            .putBoolean(KEY_PRIVACY_AGREED, true)
                            .putString(KEY_PRIVACY_VERSION, REQUIRED_PRIVACY_VERSION)
                            .apply()

                        // Consent is reported first; the check that follows runs on its own
                        // thread.
                        val androidId = getAndroidId(context)
                        RiskControlApi.reportLog(androidId, Build.MODEL, Build.VERSION.RELEASE, "consent", "agreed:v$REQUIRED_PRIVACY_VERSION")
                        Log.i(TAG, "User agreed to privacy policy")

                        performCheck(context, prefs)
                    }
                    .setNegativeButton("不同意") { _, _ ->
                        prefs.edit()
                            .putBoolean(KEY_PRIVACY_AGREED, false)
                            .putString(KEY_PRIVACY_VERSION, "")
                            .apply()

                        // Declining stores an empty version, so the next onAppStart asks again.
                        val androidId = getAndroidId(context)
                        RiskControlApi.reportLog(androidId, Build.MODEL, Build.VERSION.RELEASE, "consent", "declined:v$REQUIRED_PRIVACY_VERSION")
                        Log.i(TAG, "User declined privacy policy")

                        showDeclinedNotice(context)
                    }
                val dialog = builder.create()
                dialog.show()
            } catch (e: Exception) {
                Log.e(TAG, "Failed to show privacy dialog: ${e.message}")
            }
        }
    }

    /**
     * Shown 300 ms after the decline click. No check runs on this path.
     */
    private fun showDeclinedNotice(context: Context) {
        Handler(Looper.getMainLooper()).postDelayed({
            try {
                AlertDialog.Builder(context)
                    .setTitle("提示")
                    .setMessage("您选择了不同意安全防护。\n\nAPP可以正常使用，但不会进行安全检测和提醒。\n如果需要开启，可以在设置中重新同意。")
                    .setPositiveButton("知道了", null)
                    .show()
            } catch (e: Exception) {
                Log.e(TAG, "showDeclinedNotice error: ${e.message}")
            }
        }, 300)
    }

    /**
     * Sorts the server-matched rules into high, medium and low sections by level; a rule with any
     * other level string appears in none of them. detectedCount is the local count, shown in the
     * title.
     */
    private fun showRiskWarning(
        context: Context,
        warnings: List<String>,
        matchedRules: List<RiskControlApi.EnvRule>,
        detectedCount: Int
    ) {
        Handler(Looper.getMainLooper()).post {
            try {
                // Skips an Activity that is finishing or destroyed, because a dialog there would
                // fail. Other contexts go ahead, and any error falls to the catch below.
                if (context is Activity && (context.isFinishing || context.isDestroyed)) {
                    Log.w(TAG, "Activity is finishing/destroyed, skipping dialog")
                    return@post
                }

                val highRisks = matchedRules.filter { it.level == "high" }
                val mediumRisks = matchedRules.filter { it.level == "medium" }
                val lowRisks = matchedRules.filter { it.level == "low" }

                val message = StringBuilder()
                message.append("检测到以下设备环境风险：\n\n")

                if (highRisks.isNotEmpty()) {
                    message.append("【高风险】\n")
                    highRisks.forEach { message.append("- ${it.name}\n") }
                    message.append("\n")
                }
                if (mediumRisks.isNotEmpty()) {
                    message.append("【中风险】\n")
                    mediumRisks.forEach { message.append("- ${it.name}\n") }
                    message.append("\n")
                }
                if (lowRisks.isNotEmpty()) {
                    message.append("【低风险】\n")
                    lowRisks.forEach { message.append("- ${it.name}\n") }
                    message.append("\n")
                }

                message.append("建议：\n")
                message.append("关闭上述风险项后重新启动APP\n")
                message.append("继续使用可能导致社区账号异常\n\n")
                message.append("您可以继续使用APP，但请注意安全风险。")

                AlertDialog.Builder(context)
                    .setTitle("安全提醒（共${detectedCount}项）")
                    .setMessage(message.toString())
                    .setPositiveButton("我知道了", null)
                    .setNegativeButton("查看详情") { _, _ ->
                        val detailMessage = warnings.joinToString("\n")
                        // The detail view shows the server warnings, one per line.
                        AlertDialog.Builder(context)
                            .setTitle("风险详情")
                            .setMessage(detailMessage)
                            .setPositiveButton("确定", null)
                            .show()
                    }
                    .show()

                Log.i(TAG, "Risk warning dialog shown successfully")
            } catch (e: Exception) {
                Log.e(TAG, "showRiskWarning error: ${e.message}")
            }
        }
    }

    /**
     * Lists the local rule names, one per line with a dash prefix.
     */
    private fun showLocalRiskWarning(context: Context, riskNames: List<String>) {
        Handler(Looper.getMainLooper()).post {
            try {
                if (context is Activity && (context.isFinishing || context.isDestroyed)) {
                    Log.w(TAG, "Activity is finishing/destroyed, skipping local warning")
                    return@post
                }

                AlertDialog.Builder(context)
                    .setTitle("安全提醒")
                    .setMessage(
                        "检测到以下设备环境存在风险：\n\n" + riskNames.joinToString("\n") { "- $it" } + "\n\n" +
                        "建议关闭上述风险项后重新启动APP。\n" +
                        "您可以继续使用APP，但请注意安全风险。"
                    )
                    .setPositiveButton("我知道了", null)
                    .show()

                Log.i(TAG, "Local risk warning dialog shown successfully")
            } catch (e: Exception) {
                Log.e(TAG, "showLocalRiskWarning error: ${e.message}")
            }
        }
    }

    /**
     * Fire-and-forget report on a new thread; it checks neither consent nor isChecking. content
     * and community may be null, and errors are only logged.
     */
    fun onPostAction(context: Context, eventType: String, content: String? = null, community: String? = null) {
        Thread {
            try {
                val androidId = getAndroidId(context)
                RiskControlApi.reportEvent(androidId, Build.MODEL, Build.VERSION.RELEASE, eventType, content, community)
                Log.d(TAG, "Post action reported: $eventType")
            } catch (e: Exception) {
                Log.w(TAG, "onPostAction error: ${e.message}")
            }
        }.start()
    }

    /**
     * Reflects the last policy used, whether fetched or default.
     */
    fun getCurrentPolicyVersion(): String {
        return currentPolicy?.version ?: "unknown"
    }

    /**
     * Uses the same two conditions as onAppStart, so both agree on when the dialog is needed.
     */
    fun isPrivacyAgreed(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        return prefs.getBoolean(KEY_PRIVACY_AGREED, false) &&
               prefs.getString(KEY_PRIVACY_VERSION, "") == REQUIRED_PRIVACY_VERSION
    }

    /**
     * A null ANDROID_ID becomes "unknown", so reports always carry a non-null id.
     */
    private fun getAndroidId(context: Context): String {
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"
    }
}
