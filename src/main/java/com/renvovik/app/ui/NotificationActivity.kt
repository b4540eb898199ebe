/*
 * Lists notifications gathered by NotificationAggregator and opens the related thread for rows
 * that allow it. onCreate binds the adapter to the notifications list and starts the first load,
 * and the refresh button repeats that load. Each load replaces the list contents, marks everything
 * read through NotificationCheckManager, switches between the empty text and the list, and speaks
 * the result. A row click hands its item to openNotification, which starts ThreadDetailActivity
 * with the plugin id, thread id and title.
 */
package com.renvovik.app.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mineto.forum.plugin.base.ForumNotification
import com.renvovik.app.R
import com.renvovik.app.core.base.AccessibilityUtils
import com.renvovik.app.core.base.BaseActivity
import com.renvovik.app.core.util.NotificationAggregator
import com.renvovik.app.core.util.NotificationCheckManager
import kotlinx.coroutines.launch

/**
 * 社区消息中心：汇总各社区插件的未读消息
 */
class NotificationActivity : BaseActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var tvEmpty: TextView
    private lateinit var adapter: NotificationAdapter
    /** 与 adapter 共用同一个列表，只原地修改 */
    private val notifications = mutableListOf<ForumNotification>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification)
        title = "社区消息中心"

        recyclerView = findViewById(R.id.recyclerNotifs)
        tvEmpty = findViewById(R.id.tvNotifEmpty)

        // The adapter keeps this very list object, which is why loads refill it rather than
        // assigning a new list.
        adapter = NotificationAdapter(notifications) { n -> openNotification(n) }
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        findViewById<Button>(R.id.btnNotifBack).setOnClickListener { finish() }
        findViewById<Button>(R.id.btnNotifRefresh).setOnClickListener { loadNotifications() }

        loadNotifications()
    }

    private fun loadNotifications() {
        speak("正在加载消息", true)
        lifecycleScope.launch {
            // fetchAll suspends inside lifecycleScope. The rest of this block runs on the main
            // thread after it returns, and not at all if the screen is destroyed first.
            val result = NotificationAggregator.fetchAll()
            notifications.clear()
            notifications.addAll(result)
            adapter.notifyDataSetChanged()
            // Runs after every load, including an empty one, so opening or refreshing this screen
            // clears the unread state.
            NotificationCheckManager.markAllRead(this@NotificationActivity)

            val empty = notifications.isEmpty()
            // The empty text and the list are always set to opposite visibilities.
            tvEmpty.visibility = if (empty) View.VISIBLE else View.GONE
            recyclerView.visibility = if (empty) View.GONE else View.VISIBLE
            // For example, five results are spoken as "社区消息，共5条".
            speak(if (empty) "暂无消息" else "社区消息，共${notifications.size}条", true)
        }
    }

    private fun openNotification(n: ForumNotification) {
        // 只有可跳转且带帖子 ID 的消息才打开帖子
        if (!n.jumpable || n.tid.isEmpty()) return
        val intent = Intent(this, ThreadDetailActivity::class.java).apply {
            putExtra("plugin_id", n.pluginId)
            putExtra("tid", n.tid)
            putExtra("title", n.title)
        }
        startActivity(intent)
    }

    private class NotificationAdapter(
        private val items: List<ForumNotification>,
        private val onClick: (ForumNotification) -> Unit
    ) : RecyclerView.Adapter<NotificationAdapter.ViewHolder>() {

        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvTitle: TextView = view.findViewById(R.id.tvNotifTitle)
            val tvBody: TextView = view.findViewById(R.id.tvNotifBody)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_notification, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]
            // Example: community 天坦社区 with title 回复 shows as "天坦社区 · 回复".
            holder.tvTitle.text = "${item.community} · ${item.title}"
            holder.tvBody.text = item.content
            // Uses the same test as openNotification, so only rows that really open a thread
            // announce that they can.
            val hint = if (item.jumpable && item.tid.isNotEmpty()) "，双击查看帖子" else ""
            AccessibilityUtils.setDescription(holder.itemView, "${item.community}，${item.title}，${item.content}$hint")
            // Set on every bind because a holder is reused for other positions and must call back
            // with its current item.
            holder.itemView.setOnClickListener { onClick(item) }
        }

        override fun getItemCount() = items.size
    }
}
