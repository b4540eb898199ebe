/*
 * Lists the threads recorded by HistoryManager and lets the user reopen one, delete one, or clear
 * them all. The activity owns a mutable list that HistoryAdapter reads by reference, and
 * loadEntries refills it in place, redraws, toggles the empty message and speaks the count. A row
 * tap opens the thread detail screen. A long press or the clear button opens a confirmation dialog
 * that changes HistoryManager and then reloads the list.
 */
package com.renvovik.app.ui

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mineto.forum.plugin.base.PluginManager
import com.renvovik.app.R
import com.renvovik.app.core.base.AccessibilityUtils
import com.renvovik.app.core.base.BaseActivity
import com.renvovik.app.core.util.HistoryEntry
import com.renvovik.app.core.util.HistoryManager

/**
 * 浏览历史页。
 *
 * 展示用户打开过的帖子，支持点击重新打开、长按删除单条、一键清空。
 */
class HistoryActivity : BaseActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var tvEmpty: TextView
    private lateinit var adapter: HistoryAdapter
    /**
     * The adapter holds this same list instance, so it is refilled in place and never reassigned.
     */
    private val entries = mutableListOf<HistoryEntry>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history)
        recyclerView = findViewById(R.id.recyclerHistory)
        tvEmpty = findViewById(R.id.tvHistoryEmpty)

        // A row tap and a long press go to separate handlers: one opens the thread and the other
        // asks before deleting it.
        adapter = HistoryAdapter(entries,
            onClick = { entry -> openThread(entry) },
            onLongClick = { entry -> confirmRemove(entry) }
        )
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        findViewById<Button>(R.id.btnClearHistory).setOnClickListener { confirmClearAll() }
        findViewById<Button>(R.id.btnHistoryBack).setOnClickListener { finish() }
        loadEntries()
    }

    /**
     * Reloads on each return so a thread viewed just now appears in the list.
     */
    override fun onResume() {
        super.onResume()
        loadEntries()
    }

    private fun loadEntries() {
        entries.clear()
        // Clearing and refilling keeps the list the adapter already holds.
        entries.addAll(HistoryManager.getAll())
        adapter.notifyDataSetChanged()

        val empty = entries.isEmpty()
        tvEmpty.visibility = if (empty) View.VISIBLE else View.GONE
        recyclerView.visibility = if (empty) View.GONE else View.VISIBLE
        // With 5 entries the list shows and speak announces a count of 5; with none only the empty
        // message shows.
        speak(if (empty) "浏览历史为空" else "浏览历史，共${entries.size}条", interrupt = true)
    }

    private fun openThread(entry: HistoryEntry) {
        // The thread screen is started with three extras: plugin_id, tid and title.
        val intent = Intent(this, ThreadDetailActivity::class.java).apply {
            putExtra("plugin_id", entry.pluginId)
            putExtra("tid", entry.tid)
            putExtra("title", entry.title)
        }
        startActivity(intent)
    }

    private fun confirmRemove(entry: HistoryEntry) {
        AlertDialog.Builder(this)
            .setTitle("删除这条历史")
            .setMessage("确定删除「${entry.title}」的浏览记录吗？")
            .setPositiveButton("删除") { _, _ ->
                HistoryManager.remove(entry.id)
                loadEntries()
                speak("已删除", interrupt = true)
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun confirmClearAll() {
        // With nothing to clear, no dialog opens and the empty state is only announced.
        if (entries.isEmpty()) {
            speak("浏览历史为空", interrupt = true)
            return
        }
        AlertDialog.Builder(this)
            .setTitle("清空浏览历史")
            .setMessage("确定清空全部${entries.size}条浏览记录吗？此操作不可恢复。")
            .setPositiveButton("清空") { _, _ ->
                HistoryManager.clear()
                loadEntries()
                speak("浏览历史已清空", interrupt = true)
            }
            .setNegativeButton("取消", null)
            .show()
    }

    // ---- RecyclerView Adapter ----
    private class HistoryAdapter(
        private val items: List<HistoryEntry>,
        private val onClick: (HistoryEntry) -> Unit,
        private val onLongClick: (HistoryEntry) -> Unit
    ) : RecyclerView.Adapter<HistoryAdapter.ViewHolder>() {

        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvTitle: TextView = view.findViewById(R.id.tvHistoryTitle)
            val tvMeta: TextView = view.findViewById(R.id.tvHistoryMeta)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_history, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]
            val adapter = PluginManager.getInstance().getForumAdapter(item.pluginId)
            val forumName = adapter?.forumName ?: "未知社区"

            holder.tvTitle.text = item.title
            // The meta line joins forum name, author and formatted view time with " · ", for
            // example "forum · author · time".
            holder.tvMeta.text = "$forumName · ${item.author} · ${HistoryManager.formatTime(item.viewTime)}"
            // The description is set on the whole row and names both gestures, so a screen reader
            // hears the title, forum, author and time as one item.
            AccessibilityUtils.setDescription(
                holder.itemView,
                "${item.title}，来自$forumName，楼主${item.author}，浏览时间${HistoryManager.formatTime(item.viewTime)}，双击打开，长按删除"
            )
            holder.itemView.setOnClickListener { onClick(item) }
            holder.itemView.setOnLongClickListener {
                onLongClick(item)
                // Returning true consumes the long press, so it does not also count as a click.
                true
            }
        }

        override fun getItemCount() = items.size
    }
}
