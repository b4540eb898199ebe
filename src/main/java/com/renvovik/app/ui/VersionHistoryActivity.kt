/*
 * Shows a list of release records downloaded as JSON, keeping only those whose platform list
 * includes "android". onCreate hands the shared versions list to the adapter and then calls
 * loadVersions. loadVersions fetches on the IO dispatcher, then refills that list on the main
 * thread and notifies the adapter. Tapping a row passes its VersionItem to showVersionDetail,
 * which opens a dialog and speaks a summary; the list and empty states are also announced through
 * speak.
 */
package com.renvovik.app.ui

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renvovik.app.R
import com.renvovik.app.core.base.AccessibilityUtils
import com.renvovik.app.core.base.BaseActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * 历史版本页面
 * 从云端 version-history.json 获取所有历史版本记录
 */
class VersionHistoryActivity : BaseActivity() {

    /**
     * One Android release record; missing JSON fields become empty strings, and changes keeps the
     * JSON order.
     */
    data class VersionItem(
        val version: String,
        val releaseDate: String,
        val title: String,
        val changes: List<String>
    )

    private lateinit var recyclerView: RecyclerView
    private lateinit var tvEmpty: TextView
    private lateinit var adapter: VersionAdapter
    /**
     * The adapter holds this same list object, so it must only be changed on the main thread and
     * each change must be followed by a notify call.
     */
    private val versions = mutableListOf<VersionItem>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_version_history)
        title = "历史版本"

        recyclerView = findViewById(R.id.recyclerVersionHistory)
        tvEmpty = findViewById(R.id.tvVersionHistoryEmpty)

        // The adapter keeps a reference to versions, so refilling that list later is enough to
        // update the rows.
        adapter = VersionAdapter(versions) { item -> showVersionDetail(item) }
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        recyclerView.contentDescription = "历史版本列表"

        findViewById<Button>(R.id.btnVersionHistoryBack).setOnClickListener { finish() }

        // Called last so that recyclerView, tvEmpty and adapter are assigned before the coroutine
        // can use them.
        loadVersions()
    }

    private fun loadVersions() {
        // lifecycleScope cancels the work if the activity is destroyed; the code after withContext
        // runs back on the main thread.
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                fetchVersionHistory()
            }
            // Clearing and adding replaces the contents without swapping the list object the
            // adapter holds.
            versions.clear()
            versions.addAll(result)
            adapter.notifyDataSetChanged()

            // An empty result covers both a server with no Android entries and a request that
            // fails before any entry is parsed, since fetchVersionHistory returns an empty list
            // instead of throwing.
            if (versions.isEmpty()) {
                tvEmpty.visibility = View.VISIBLE
                recyclerView.visibility = View.GONE
                tvEmpty.contentDescription = "暂无历史版本记录"
                speak("暂无历史版本记录", true)
            } else {
                tvEmpty.visibility = View.GONE
                recyclerView.visibility = View.VISIBLE
                speak("历史版本，共" + versions.size + "条，双击查看详情", true)
            }
        }
    }

    private fun fetchVersionHistory(): List<VersionItem> {
        // Entries parsed before a failure are still returned
        val result = mutableListOf<VersionItem>()
        var conn: HttpURLConnection? = null
        try {
            conn = URL("https://updates.example/version-history.json").openConnection() as HttpURLConnection
            conn.connectTimeout = 15000
            conn.readTimeout = 15000
            conn.setRequestProperty("Accept", "application/json")
            conn.connect()
            val code = conn.responseCode
            // Any status other than 200 skips parsing and returns an empty list.
            if (code == HttpURLConnection.HTTP_OK) {
                val body = conn.inputStream.bufferedReader().use { it.readText() }
                val json = JSONObject(body)
                // A missing or non-array "versions" key is treated as an empty array.
                val arr = json.optJSONArray("versions") ?: JSONArray()

                for (i in 0 until arr.length()) {
                    // getJSONObject throws if an element is not an object, which ends the loop
                    // through the outer catch.
                    val obj = arr.getJSONObject(i)
                    val platformArr = obj.optJSONArray("platform") ?: JSONArray()
                    var hasAndroid = false
                    for (j in 0 until platformArr.length()) {
                        // The match is exact and case-sensitive: ["ios","android"] keeps the
                        // entry, while ["Android"] drops it.
                        if (platformArr.optString(j) == "android") { hasAndroid = true; break }
                    }
                    if (!hasAndroid) continue

                    val changesArr = obj.optJSONArray("changes") ?: JSONArray()
                    val changes = mutableListOf<String>()
                    for (j in 0 until changesArr.length()) {
                        // Each element is read with an empty-string fallback, so the list has one
                        // entry per element of the JSON array.
                        changes.add(changesArr.optString(j, ""))
                    }

                    result.add(VersionItem(
                        version = obj.optString("version", ""),
                        releaseDate = obj.optString("releaseDate", ""),
                        title = obj.optString("title", ""),
                        changes = changes
                    ))
                }
            }
        } catch (_: Exception) {}
        // Runs after both the success and failure paths, since the catch above never rethrows.
        try { conn?.disconnect() } catch (_: Exception) {}
        return result
    }

    private fun showVersionDetail(item: VersionItem) {
        // Lines are numbered from 1, so ["Fix crash","New theme"] becomes "1. Fix crash" and "2.
        // New theme" on separate lines.
        val changesText = if (item.changes.isEmpty()) {
            "暂无更新说明"
        } else {
            item.changes.mapIndexed { i, c -> "${i + 1}. $c" }.joinToString("\n")
        }

        AlertDialog.Builder(this)
            .setTitle(item.title)
            .setMessage("版本：${item.version}\n发布日期：${item.releaseDate}\n\n更新内容：\n$changesText")
            .setPositiveButton("知道了") { dialog, _ -> dialog.dismiss() }
            .show()

        // The spoken summary counts changes, so an item with none is announced as 0 updates while
        // the dialog shows the placeholder text.
        speak("${item.title}，${item.releaseDate}发布，共${item.changes.size}项更新", true)
    }

    /**
     * Reads the list passed in but never changes it; the activity owns the contents.
     */
    private class VersionAdapter(
        private val items: List<VersionItem>,
        private val onClick: (VersionItem) -> Unit
    ) : RecyclerView.Adapter<VersionAdapter.ViewHolder>() {

        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvTitle: TextView = view.findViewById(R.id.tvVersionTitle)
            val tvDate: TextView = view.findViewById(R.id.tvVersionDate)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_version, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]
            holder.tvTitle.text = item.title
            holder.tvDate.text = "${item.version}  ·  ${item.releaseDate}"
            // Gives screen readers one combined label for the row instead of the separate title
            // and date views.
            AccessibilityUtils.setDescription(
                holder.itemView,
                "${item.title}，版本${item.version}，${item.releaseDate}发布，双击查看详情"
            )
            // Captures the bound item, so a recycled holder gets a new listener on each bind.
            holder.itemView.setOnClickListener { onClick(item) }
        }

        override fun getItemCount() = items.size
    }
}
