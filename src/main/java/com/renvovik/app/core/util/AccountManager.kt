/*
 * Stores each plugin's account sessions as a JSON array in that plugin's own SharedPreferences
 * file, along with the id of the active account. Every change reads the whole list, edits it in
 * memory and rewrites it through writeSessions. Switching the active account passes that account's
 * sessionData to the plugin's forum adapter through importSession. Removing the last active
 * account clears the adapter with an empty map.
 */
package com.renvovik.app.core.util

import android.content.Context
import android.content.SharedPreferences
import com.mineto.forum.plugin.base.PluginManager
import com.mineto.forum.plugin.base.model.AccountSession
import org.json.JSONArray
import org.json.JSONObject

object AccountManager {
    private const val PREFS_PREFIX = "accounts_"

    /**
     * For example, plugin id "abc" uses the file "accounts_abc".
     */
    private fun prefs(context: Context, pluginId: String): SharedPreferences =
        context.getSharedPreferences("$PREFS_PREFIX$pluginId", Context.MODE_PRIVATE)

    fun getAccounts(context: Context, pluginId: String): List<AccountSession> {
        // A missing key yields "[]", so a plugin with no stored accounts gets an empty list;
        // malformed JSON makes JSONArray throw.
        val json = prefs(context, pluginId).getString("sessions", "[]") ?: "[]"
        val arr = JSONArray(json)
        return (0 until arr.length()).map { i ->
            val obj = arr.getJSONObject(i)
            val data = mutableMapOf<String, String>()
            val dataObj = obj.optJSONObject("sessionData")
            if (dataObj != null) {
                for (k in dataObj.keys()) data[k] = dataObj.getString(k)
            }
            // accountId and pluginId are required and throw if absent; the other fields default to
            // empty strings or 0.
            AccountSession(
                accountId = obj.getString("accountId"),
                pluginId = obj.getString("pluginId"),
                displayName = obj.optString("displayName", ""),
                accountKey = obj.optString("accountKey", ""),
                sessionData = data,
                addedAt = obj.optLong("addedAt", 0)
            )
        }
    }

    fun getActiveAccountId(context: Context, pluginId: String): String? =
        prefs(context, pluginId).getString("active", null)?.ifEmpty { null }

    fun getActiveAccount(context: Context, pluginId: String): AccountSession? {
        val id = getActiveAccountId(context, pluginId) ?: return null
        return getAccounts(context, pluginId).find { it.accountId == id }
    }

    fun saveAccount(context: Context, session: AccountSession) {
        val list = getAccounts(context, session.pluginId).toMutableList()
        val idx = list.indexOfFirst { it.accountId == session.accountId }
        // An entry with the same accountId is replaced in place, so the list keeps its order and
        // no second entry is added.
        if (idx >= 0) list[idx] = session else list.add(session)
        writeSessions(context, session.pluginId, list)
        // This runs after writeSessions because setActiveAccount looks the account up in the
        // stored list and silently returns if it is not there.
        if (getActiveAccountId(context, session.pluginId) == null) {
            setActiveAccount(context, session.pluginId, session.accountId)
        }
    }

    fun setActiveAccount(context: Context, pluginId: String, accountId: String) {
        // Unknown ids are ignored, leaving both the active id and the adapter unchanged.
        val account = getAccounts(context, pluginId).find { it.accountId == accountId } ?: return
        prefs(context, pluginId).edit().putString("active", accountId).apply()
        // Hand the stored session over to the plugin so it uses this account
        PluginManager.getInstance().getForumAdapter(pluginId)?.importSession(account.sessionData)
    }

    fun removeAccount(context: Context, pluginId: String, accountId: String) {
        val list = getAccounts(context, pluginId).toMutableList()
        list.removeAll { it.accountId == accountId }
        writeSessions(context, pluginId, list)
        // A replacement is chosen only when the removed account was active: the first remaining
        // account, or none.
        if (getActiveAccountId(context, pluginId) == accountId) {
            if (list.isNotEmpty()) {
                setActiveAccount(context, pluginId, list[0].accountId)
            } else {
                prefs(context, pluginId).edit().remove("active").apply()
                PluginManager.getInstance().getForumAdapter(pluginId)?.importSession(emptyMap())
            }
        }
    }

    fun hasAccounts(context: Context, pluginId: String): Boolean =
        getAccounts(context, pluginId).isNotEmpty()

    /**
     * Overwrites the stored list entirely; apply() updates memory at once and writes to disk in
     * the background.
     */
    private fun writeSessions(context: Context, pluginId: String, list: List<AccountSession>) {
        val arr = JSONArray()
        list.forEach { s ->
            val dataObj = JSONObject().apply { s.sessionData.forEach { (k, v) -> put(k, v) } }
            arr.put(JSONObject().apply {
                put("accountId", s.accountId)
                put("pluginId", s.pluginId)
                put("displayName", s.displayName)
                put("accountKey", s.accountKey)
                put("sessionData", dataObj)
                put("addedAt", s.addedAt)
            })
        }
        prefs(context, pluginId).edit().putString("sessions", arr.toString()).apply()
    }
}
