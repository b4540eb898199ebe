/*
 * Keeps a remote JSON manifest in memory and in shared preferences so the app can read feature
 * flags, per-plugin overrides and resource URLs from it. init must run first, because it opens the
 * preferences that fetch and manifestVersion read, and it restores the last saved manifest. fetch
 * downloads a new manifest and replaces the current one when its version is higher or none is
 * loaded. The lookup methods read only the in-memory copy and return the caller's default or null
 * when the manifest or a section is missing.
 */
package com.renvovik.app.core.util

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * 热更新管理器 — 从远程下载 JSON 配置控制 APP 行为。
 * 在服务器放置 hotupdate.json 即可远程控制。
 *
 * hotupdate.json 格式:
 * {
 *   "version": 2,
 *   "feature_flags": {
 *     "<key>": true
 *   },
 *   "community_overrides": { "<pluginId>": { ... } },
 *   "resources": { "<name>": "<url>" }
 * }
 */
object HotUpdateManager {

    private const val HOT_UPDATE_URL = "https://updates.example/download/hotupdate.json"
    private const val PREFS = "hot_update"
    private const val KEY_VERSION = "manifest_version"
    private const val KEY_MANIFEST = "manifest_json"

    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Null until init restores a cached copy or fetch succeeds.
     */
    private var manifest: JSONObject? = null
    private lateinit var prefs: android.content.SharedPreferences

    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // 加载上次缓存
        val cached = prefs.getString(KEY_MANIFEST, null)
        if (!cached.isNullOrEmpty()) {
            // A cache that fails to parse leaves manifest null, so the next successful fetch
            // accepts any version.
            try { manifest = JSONObject(cached) } catch (_: Exception) {}
        }
    }

    /** 主动拉取最新配置（在 IO 线程执行），有更新时返回 true */
    suspend fun fetch(): Boolean = withContext(Dispatchers.IO) {
        // Any network or JSON error ends in the catch below, which returns false and keeps the
        // current manifest.
        try {
            val req = Request.Builder().url(HOT_UPDATE_URL).build()
            val resp = client.newCall(req).execute()
            val body = resp.body?.string() ?: return@withContext false
            val json = JSONObject(body)
            val remoteVer = json.optInt("version", 0)
            val localVer = prefs.getInt(KEY_VERSION, 0)
            // Example: with stored version 2, remote version 3 replaces the manifest, while remote
            // version 2 with a manifest loaded returns false; a missing version field counts as 0.
            if (remoteVer > localVer || manifest == null) {
                manifest = json
                prefs.edit()
                    .putInt(KEY_VERSION, remoteVer)
                    .putString(KEY_MANIFEST, json.toString())
                    .apply()
                true
            } else {
                false
            }
        } catch (_: Exception) { false }
    }

    fun manifestVersion(): Int {
        // The stored version is used only when no manifest is loaded in memory.
        return manifest?.optInt("version", 0) ?: prefs.getInt(KEY_VERSION, 0)
    }

    // ==================== Feature Flags ====================

    fun featureEnabled(key: String, defaultValue: Boolean): Boolean {
        val flags = manifest?.optJSONObject("feature_flags") ?: return defaultValue
        return flags.optBoolean(key, defaultValue)
    }

    // ==================== Community Overrides ====================

    fun communityOverride(pluginId: String): JSONObject? {
        return manifest?.optJSONObject("community_overrides")?.optJSONObject(pluginId)
    }

    // ==================== Assets ====================

    fun resourceUrl(name: String): String? {
        val res = manifest?.optJSONObject("resources") ?: return null
        val v = res.optString(name, "")
        return if (v.isNotEmpty()) v else null
    }
}
