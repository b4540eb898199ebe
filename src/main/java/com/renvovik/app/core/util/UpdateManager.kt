/*
 * Reads a JSON version list over HTTP and tells the user when it names a newer Android release
 * than the installed one. check fetches on the IO dispatcher and wraps the outcome in a Result.
 * Back on the caller's context it takes one of three branches: failure, a newer entry shown as a
 * dialog, or nothing newer. Startup checks stay silent unless an update exists, while manual
 * checks also toast and speak a failure or the current version. isNewer serves both to pick the
 * newest list entry and to compare that entry with the installed version.
 */
package com.renvovik.app.core.util

import android.app.AlertDialog
import android.content.Context
import android.widget.Toast
import com.renvovik.app.core.base.BaseActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * 版本更新检查：读取云端 version-history.json 中最新的 android 版本，比本机新时弹窗提示。
 * 只做提示，不下载安装。
 */
class UpdateManager(private val context: Context) {

    companion object {
        private const val VERSION_HISTORY_URL = "https://updates.example/version-history.json"

        private val client = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Gives an empty string when the package info can't be read or has no version name. isNewer
     * reads that as 0, so any remote version with a nonzero segment counts as newer.
     */
    fun getCurrentVersionName(): String = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    } catch (_: Exception) { "" }

    /** 启动时检查：只在有新版本时弹窗，其余情况不打扰 */
    suspend fun checkOnStartup(activity: BaseActivity) = check(activity, manual = false)

    /** 手动检查：已是最新或检查失败也会提示 */
    suspend fun checkManually(activity: BaseActivity) = check(activity, manual = true)

    private suspend fun check(activity: BaseActivity, manual: Boolean) {
        val result = withContext(Dispatchers.IO) { runCatching { fetchLatest() } }
        val latest = result.getOrNull()
        // A null latest, where no entry lists android, falls to the else branch, so a manual check
        // then reports the installed version as current.
        when {
            result.isFailure -> if (manual) tell(activity, "检查更新失败，请稍后重试")
            latest != null && isNewer(latest.optString("version", ""), getCurrentVersionName()) ->
                showUpdateDialog(activity, latest)
            else -> if (manual) tell(activity, "当前已是最新版本 v${getCurrentVersionName()}")
        }
    }

    /** 返回版本号最大的 android 条目，没有时返回 null；网络或解析失败时抛出 */
    private fun fetchLatest(): JSONObject? {
        val req = Request.Builder().url(VERSION_HISTORY_URL).build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw Exception("HTTP ${resp.code}")
            // A missing body becomes an empty string, which JSONObject rejects, and a body without
            // a versions array also throws. Either way the Result is a failure.
            val arr = JSONObject(resp.body?.string() ?: "").getJSONArray("versions")
            var latest: JSONObject? = null
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                val platforms = obj.optJSONArray("platform") ?: continue
                if ((0 until platforms.length()).none { platforms.optString(it) == "android" }) continue
                // isNewer is strict, so among entries with equal versions the first one in the
                // list is kept.
                if (latest == null || isNewer(obj.optString("version", ""), latest.optString("version", ""))) latest = obj
            }
            return latest
        }
    }

    /** 按数字逐段比较，remote 比 local 新时返回 true；缺的段按 0 算 */
    private fun isNewer(remote: String, local: String): Boolean {
        // Non-numeric segments count as 0. Examples: "1.10" vs "1.9" gives 10 > 9, so true; "1.0"
        // vs "1" ties and returns false; "2.0-beta" reads as 2.0.
        val r = remote.split(".").map { it.toIntOrNull() ?: 0 }
        val l = local.split(".").map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(r.size, l.size)) {
            val diff = r.getOrElse(i) { 0 } - l.getOrElse(i) { 0 }
            if (diff != 0) return diff > 0
        }
        return false
    }

    private fun showUpdateDialog(activity: BaseActivity, latest: JSONObject) {
        // The check may end after the screen has closed; no dialog is built for a finishing
        // activity.
        if (activity.isFinishing) return
        val version = latest.optString("version", "")
        val title = latest.optString("title", "")
        val changes = latest.optJSONArray("changes")
        // Changes are numbered from 1, one per line, so two entries become "1. …" and "2. …".
        val changesText = if (changes == null || changes.length() == 0) "暂无更新说明"
            else (0 until changes.length()).joinToString("\n") { "${it + 1}. ${changes.optString(it, "")}" }
        val msg = "最新版本：$version\n当前版本：${getCurrentVersionName()}\n\n$title\n\n更新内容：\n$changesText"
        AlertDialog.Builder(activity)
            .setTitle("发现新版本")
            .setMessage(msg)
            .setPositiveButton("知道了", null)
            .show()
        activity.speak("发现新版本$version，$title", true)
    }

    private fun tell(activity: BaseActivity, msg: String) {
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
        activity.speak(msg, true)
    }
}
