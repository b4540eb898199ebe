package com.renvovik.app.core.util

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Remote configuration manager for plugin adaptation settings.
 * 
 * Config file includes:
 * - Base URLs for each plugin
 * - Encoding types
 * - API endpoints
 * - Feature flags (edit support, delete support, etc.)
 */
object ConfigManager {

    /**
     * Fixed source for fetchRemoteConfig; no other URL is ever requested.
     */
    private const val CONFIG_URL = "https://app-config.example/download/config.json"
    private const val PREFS_NAME = "remote_config"
    private const val KEY_CONFIG = "config_json"
    private const val KEY_VERSION = "config_version"

    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Set by init or checkAndUpdate. Until then every reader below lands in its catch and returns
     * its default or null, and fetchRemoteConfig logs a failure and returns false.
     */
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Get the full config JSON from local cache.
     */
    fun getLocalConfig(): JSONObject? {
        // The whole cached JSON is parsed again on every call, so each getter pays one full parse.
        // A missing or unparsable cache gives null.
        return try {
            val json = prefs.getString(KEY_CONFIG, null) ?: return null
            JSONObject(json)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Get a string value for a plugin.
     * Falls back to default if config is unavailable.
     */
    fun getString(pluginId: String, key: String, default: String): String {
        return try {
            val config = getPluginConfig(pluginId)
            // org.json throws when the key is absent, so a missing key reaches the catch and
            // returns default.
            config?.getString(key) ?: default
        } catch (e: Exception) {
            default
        }
    }

    /**
     * Get a boolean value for a plugin.
     */
    fun getBoolean(pluginId: String, key: String, default: Boolean): Boolean {
        return try {
            val config = getPluginConfig(pluginId)
            // A plugin that is present but lacks the key, or holds a non-boolean value, also falls
            // back through the catch.
            if (config != null) config.getBoolean(key) else default
        } catch (e: Exception) {
            default
        }
    }

    /**
     * Get an int value for a plugin.
     */
    fun getInt(pluginId: String, key: String, default: Int): Int {
        return try {
            val config = getPluginConfig(pluginId)
            if (config != null) config.getInt(key) else default
        } catch (e: Exception) {
            default
        }
    }

    /**
     * Get API endpoint for a plugin.
     */
    fun getApiEndpoint(pluginId: String, endpoint: String): String? {
        // Null when the plugin, its api_endpoints object or the named endpoint is absent.
        return try {
            val config = getPluginConfig(pluginId)
            val endpoints = config?.getJSONObject("api_endpoints")
            endpoints?.getString(endpoint)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Get encoding for a plugin.
     */
    fun getEncoding(pluginId: String): String {
        return getString(pluginId, "encoding", "UTF-8")
    }

    /**
     * Check if plugin supports editing.
     */
    fun supportsEdit(pluginId: String): Boolean {
        return getBoolean(pluginId, "supports_edit", true)
    }

    /**
     * Check if plugin supports deleting.
     */
    fun supportsDelete(pluginId: String): Boolean {
        return getBoolean(pluginId, "supports_delete", false)
    }

    /**
     * Check if plugin supports user center.
     */
    fun supportsUserCenter(pluginId: String): Boolean {
        return getBoolean(pluginId, "supports_user_center", true)
    }

    /**
     * Get base URL for a plugin.
     */
    fun getBaseUrl(pluginId: String): String {
        // Empty string when unconfigured, so callers must handle a blank base.
        return getString(pluginId, "base_url", "")
    }

    /**
     * Get API base URL for a plugin.
     */
    fun getApiBase(pluginId: String): String {
        return getString(pluginId, "api_base", "")
    }

    /**
     * Get content format for a plugin (html or json).
     */
    fun getContentFormat(pluginId: String): String {
        return getString(pluginId, "content_format", "html")
    }

    /**
     * Fetch remote config from server.
     * Returns true if config was updated.
     */
    suspend fun fetchRemoteConfig(): Boolean = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url(CONFIG_URL)
                .build()

            val response = client.newCall(request).execute()

            val json = response.body?.string() ?: return@withContext false
            val remoteConfig = JSONObject(json)
            // A missing version counts as 0, which never beats the stored default of 0, so an
            // unversioned config is never cached.
            val remoteVersion = remoteConfig.optInt("version", 0)
            val localVersion = prefs.getInt(KEY_VERSION, 0)

            // Only a strictly newer version replaces the cache. Equal or older versions leave it
            // untouched, so any change must raise the version to reach clients.
            if (remoteVersion > localVersion) {
                // Config and version go in one edit so they stay paired. apply writes to disk
                // asynchronously.
                prefs.edit()
                    .putString(KEY_CONFIG, json)
                    .putInt(KEY_VERSION, remoteVersion)
                    .apply()
                Log.i("ConfigManager", "Config updated to version $remoteVersion")
                true
            } else {
                false
            }
        } catch (e: Exception) {
            Log.e("ConfigManager", "Failed to fetch config: ${e.message}")
            false
        }
    }

    /**
     * Initializes the preferences if needed, then fetches the remote config.
     * Returns true if config was updated.
     */
    suspend fun checkAndUpdate(context: Context): Boolean {
        // Lets this be the first call into ConfigManager. A later init still replaces prefs.
        if (!::prefs.isInitialized) init(context)
        return fetchRemoteConfig()
    }

    /**
     * Get the complete plugin configuration object.
     */
    fun getPluginConfig(pluginId: String): JSONObject? {
        // Expects {"plugins": {pluginId: {...}}}; any missing level gives null.
        return try {
            val config = getLocalConfig() ?: return null
            val plugins = config.getJSONObject("plugins")
            plugins.getJSONObject(pluginId)
        } catch (e: Exception) {
            null
        }
    }
}
