/*
 * Stores a per-plugin blocklist of BlockEntry records as one JSON array string in private
 * SharedPreferences. init() must run before any other call, because prefs is lateinit. Every query
 * and every change reloads the whole list from the stored string, and each change rewrites the
 * whole array. An entry matches by plugin together with either its uid or, when the uid is empty,
 * its name.
 */
package com.renvovik.app.core.util

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * 黑名单管理器 —— 使用 SharedPreferences 持久化
 */
object BlockManager {
    private const val PREFS_NAME = "block_manager"
    private const val KEY_BLOCKED = "blocked_users"
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    @Synchronized
    private fun load(): MutableList<BlockEntry> {
        val list = mutableListOf<BlockEntry>()
        try {
            // A missing key gives an empty list; malformed JSON is swallowed, so the entries
            // parsed before the error are returned.
            val raw = prefs.getString(KEY_BLOCKED, null) ?: return list
            val arr = JSONArray(raw)
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // Missing fields become "" for strings and 0 for addedAt through
                // optString/optLong.
                list.add(
                    BlockEntry(
                        pluginId = o.optString("pluginId"),
                        uid = o.optString("uid"),
                        name = o.optString("name"),
                        addedAt = o.optLong("addedAt"),
                    )
                )
            }
        } catch (_: Exception) {}
        return list
    }

    @Synchronized
    private fun save(list: List<BlockEntry>) {
        val arr = JSONArray()
        for (e in list) {
            arr.put(JSONObject().apply {
                put("pluginId", e.pluginId)
                put("uid", e.uid)
                put("name", e.name)
                put("addedAt", e.addedAt)
            })
        }
        // apply() writes to disk asynchronously but updates the in-memory preferences at once, so
        // the next load() sees the change.
        prefs.edit().putString(KEY_BLOCKED, arr.toString()).apply()
    }

    /**
     * 检查给定源插件下的某 uid 是否在黑名单中。
     * uid 为空时返回 false。
     */
    fun isBlocked(pluginId: String, uid: String): Boolean {
        if (uid.isEmpty()) return false
        return load().any { it.pluginId == pluginId && it.uid == uid }
    }

    /**
     * 按昵称检查给定源插件下的记录是否在黑名单中。
     */
    fun isBlockedName(pluginId: String, name: String): Boolean {
        // Whitespace-only names never match.
        if (name.isBlank()) return false
        return load().any { it.pluginId == pluginId && it.name == name }
    }

    fun block(pluginId: String, uid: String, name: String) {
        // A record needs at least a uid or a non-blank name to be identifiable.
        if (uid.isEmpty() && name.isBlank()) return
        val list = load()
        // Drops the earlier entry for the same plugin and uid (by name when there is no uid), so
        // re-blocking refreshes addedAt instead of adding a duplicate.
        list.removeAll { it.pluginId == pluginId && ((uid.isNotEmpty() && it.uid == uid) || (uid.isEmpty() && it.name == name)) }
        // The timestamp orders getAll() newest first.
        list.add(BlockEntry(pluginId, uid, name, System.currentTimeMillis()))
        save(list)
    }

    /** An entry without a uid is found by [name]. */
    fun unblock(pluginId: String, uid: String, name: String = "") {
        val list = load()
        // With a non-empty uid the name is ignored. With an empty uid, both the empty uid and the
        // name must match: unblock("p", "", "Bob") removes ("p", "", "Bob", …) but not ("p", "7",
        // "Bob", …).
        list.removeAll { it.pluginId == pluginId && it.uid == uid && (uid.isNotEmpty() || it.name == name) }
        save(list)
    }

    fun getAll(): List<BlockEntry> = load().sortedByDescending { it.addedAt }
}
