/*
 * Keeps the user's privacy-policy consent and accepted policy version in SharedPreferences and
 * compares that version with one fetched over HTTP. A caller runs checkUpdate off the main thread;
 * a non-null result is a newer version to pass to showUpdateDialog. That dialog's only exit is the
 * agree button, which stores the version and consent and then calls onComplete. markConsent stores
 * the same two values without a dialog, and one instance per process is shared through
 * getInstance.
 */
package com.renvovik.app.core.security

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * 隐私政策与用户协议管理器
 *
 * 功能：
 * - 检查隐私政策版本是否有更新
 * - 版本变化时提示用户重新确认
 * - 记录本地隐私政策版本
 */
class PrivacyPolicyManager private constructor(context: Context) {

    companion object {
        private const val VERSION_CHECK_URL = "https://policy.example/privacy-policy-version.json"
        private const val PRIVACY_URL = "https://policy.example/privacy.html"
        private const val TERMS_URL = "https://policy.example/terms.html"
        private const val KEY_USER_CONSENT = "privacy_policy_user_consent"
        private const val KEY_LOCAL_VERSION = "privacy_policy_local_version"
        private const val DEFAULT_VERSION = "1.0.0"

        @Volatile
        private var INSTANCE: PrivacyPolicyManager? = null

        fun getInstance(context: Context): PrivacyPolicyManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: PrivacyPolicyManager(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

    private val prefs: SharedPreferences = context.getSharedPreferences(
        "privacy_policy_prefs", Context.MODE_PRIVATE
    )

    /**
     * 获取本地存储的隐私政策版本号（默认 1.0.0）
     */
    fun getLocalVersion(): String = prefs.getString(KEY_LOCAL_VERSION, DEFAULT_VERSION) ?: DEFAULT_VERSION

    /**
     * 是否已同意隐私政策
     */
    fun hasConsent(): Boolean = prefs.getBoolean(KEY_USER_CONSENT, false)

    /**
     * 检查在线版本号，比对本地版本
     *
     * @return 如果有新版本则返回新版本号，否则返回 null
     */
    fun checkUpdate(): String? {
        return try {
            // A new client is built on every call, with 5-second connect and read timeouts.
            val client = OkHttpClient.Builder()
                .connectTimeout(5000, TimeUnit.MILLISECONDS)
                .readTimeout(5000, TimeUnit.MILLISECONDS)
                .build()

            val request = Request.Builder()
                .url(VERSION_CHECK_URL)
                .build()

            // execute blocks the calling thread until a reply arrives or a timeout throws.
            val response = client.newCall(request).execute()
            if (!response.isSuccessful) {
                response.close()
                return null
            }

            val body = response.body?.string() ?: return null
            val json = JSONObject(body)

            // A missing version field falls back to 1.0.0, which is never newer than the default
            // local version.
            val remoteVersion = json.optString("version", DEFAULT_VERSION)
            val localVersion = getLocalVersion()

            if (isVersionNewer(remoteVersion, localVersion)) remoteVersion else null
        } catch (e: Exception) {
            // Network errors, timeouts and malformed JSON all give null, the same result as no
            // update, so callers cannot tell them apart.
            null
        }
    }

    /**
     * 显示隐私政策版本更新提示对话框
     *
     * 用户点击“同意”后，更新本地版本号和同意状态。
     *
     * @param context      上下文
     * @param newVersion   在线版本号
     * @param onComplete   用户确认完成后的回调
     */
    fun showUpdateDialog(context: Context, newVersion: String, onComplete: () -> Unit) {
        // Not cancelable, so back and outside taps do nothing; any button press dismisses the
        // dialog, which is why the two view buttons reopen it.
        AlertDialog.Builder(context)
            .setTitle("隐私政策与用户协议更新")
            .setMessage(
                "我们已更新《隐私政策》和《用户协议》，请您阅读并确认。\n\n" +
                "本次更新主要内容：\n" +
                "• 补充语音功能麦克风使用规范（仅在主动录音时调用，不后台静默采集）\n" +
                "• 引用最新法规《网络数据安全管理条例》\n" +
                "• 新增小型个人信息处理者简化措施说明\n\n" +
                "点击查看详情可阅读完整内容，点击同意即表示您已阅读并同意更新后的协议。"
            )
            .setCancelable(false)
            .setPositiveButton("同意") { _, _ ->
                prefs.edit()
                    .putString(KEY_LOCAL_VERSION, newVersion)
                    .putBoolean(KEY_USER_CONSENT, true)
                    .apply()
                // Runs after apply, whose in-memory update makes the new version and consent
                // visible to getLocalVersion and hasConsent right away.
                onComplete()
            }
            .setNeutralButton("查看隐私政策") { _, _ ->
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(PRIVACY_URL))
                    context.startActivity(intent)
                } catch (_: Exception) {}
                // The dialog is reopened even if no activity could handle the link, because that
                // exception is swallowed.
                showUpdateDialog(context, newVersion, onComplete)
            }
            .setNegativeButton("查看用户协议") { _, _ ->
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(TERMS_URL))
                    context.startActivity(intent)
                } catch (_: Exception) {}
                showUpdateDialog(context, newVersion, onComplete)
            }
            .show()
    }

    /**
     * 标记用户已同意当前版本
     */
    fun markConsent(version: String) {
        prefs.edit()
            .putString(KEY_LOCAL_VERSION, version)
            .putBoolean(KEY_USER_CONSENT, true)
            .apply()
    }

    /**
     * 版本比较：remote > local 返回 true
     */
    private fun isVersionNewer(remote: String, local: String): Boolean {
        // Each dot-separated part becomes an int, and non-numeric parts count as 0; the shorter
        // list is padded with 0 below.
        val remoteParts = remote.split(".").map { it.toIntOrNull() ?: 0 }
        val localParts = local.split(".").map { it.toIntOrNull() ?: 0 }

        val maxLen = maxOf(remoteParts.size, localParts.size)
        // Example: remote 1.2 against local 1.1.9 ties at index 0, then 2 > 1 at index 1 gives
        // true; 1.0 against 1.0.0 never differs, so the result is false.
        for (i in 0 until maxLen) {
            val r = remoteParts.getOrElse(i) { 0 }
            val l = localParts.getOrElse(i) { 0 }
            if (r > l) return true
            if (r < l) return false
        }
        return false
    }
}
