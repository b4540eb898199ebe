/*
 * Shows the blocked users from BlockManager in a list and lets each one be unblocked after a
 * confirmation dialog. The activity owns a mutable list that BlacklistAdapter reads by reference,
 * so loadEntries refills that list in place and then tells the adapter to redraw. Each row's
 * unblock button calls back into the activity, which asks for confirmation, calls
 * BlockManager.unblock and reloads. Every reload also toggles the empty message and announces the
 * count through speak.
 */
package com.renvovik.app.ui

import android.app.AlertDialog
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
import com.renvovik.app.core.util.BlockEntry
import com.renvovik.app.core.util.BlockManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 屏蔽用户管理页（黑名单）。展示所有已屏蔽用户，支持解除。
 */
class BlacklistActivity : BaseActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var tvEmpty: TextView
    private lateinit var adapter: BlacklistAdapter
    /**
     * The adapter holds this same list instance, so it must be changed in place and never
     * reassigned.
     */
    private val entries = mutableListOf<BlockEntry>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_blacklist)
        recyclerView = findViewById(R.id.recyclerBlacklist)
        tvEmpty = findViewById(R.id.tvBlacklistEmpty)

        // The lambda sends row taps back here, so the adapter itself never changes block data.
        adapter = BlacklistAdapter(entries) { entry -> confirmUnblock(entry) }
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        findViewById<Button>(R.id.btnBlacklistBack).setOnClickListener { finish() }
        loadEntries()
    }

    /**
     * Reloads each time the screen returns to the foreground, so blocks changed on other screens
     * show up here.
     */
    override fun onResume() {
        super.onResume()
        loadEntries()
    }

    private fun loadEntries() {
        // Clearing and refilling keeps the list the adapter already holds; notifyDataSetChanged
        // then rebinds every row.
        entries.clear()
        entries.addAll(BlockManager.getAll())
        adapter.notifyDataSetChanged()

        val empty = entries.isEmpty()
        // Exactly one of the empty message and the list is visible. With 3 entries the list shows
        // and speak says the count is 3.
        tvEmpty.visibility = if (empty) View.VISIBLE else View.GONE
        recyclerView.visibility = if (empty) View.GONE else View.VISIBLE
        speak(if (empty) "黑名单为空" else "黑名单，共${entries.size}人", interrupt = true)
    }

    private fun confirmUnblock(entry: BlockEntry) {
        // A blank name falls back to the uid, so a name of "" with uid "123" shows 「123」.
        val displayName = entry.name.ifBlank { entry.uid }
        AlertDialog.Builder(this)
            .setTitle("解除屏蔽")
            .setMessage("确定不再屏蔽「$displayName」吗？解除后该用户的帖子和回复将重新显示。")
            .setPositiveButton("解除屏蔽") { _, _ ->
                BlockManager.unblock(entry.pluginId, entry.uid, entry.name)
                // Reloading after unblock drops the row and updates the spoken count before the
                // confirmation is spoken.
                loadEntries()
                speak("已解除屏蔽", interrupt = true)
            }
            .setNegativeButton("取消", null)
            .show()
    }

    // ---- RecyclerView Adapter ----
    private class BlacklistAdapter(
        private val items: List<BlockEntry>,
        private val onUnblock: (BlockEntry) -> Unit
    ) : RecyclerView.Adapter<BlacklistAdapter.ViewHolder>() {

        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvInfo: TextView = view.findViewById(R.id.tvBlockInfo)
            val btnUnblock: Button = view.findViewById(R.id.btnUnblock)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_blacklist, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]
            // A plugin id with no matching forum adapter gets a fallback forum name instead of
            // failing.
            val adapter = PluginManager.getInstance().getForumAdapter(item.pluginId)
            val forumName = adapter?.forumName ?: "未知社区"
            val displayName = item.name.ifBlank { item.uid }
            val dateStr = try {
                // Any formatting error leaves the date empty, so the description is still built.
                SimpleDateFormat("yyyy年M月d日", Locale.getDefault()).format(Date(item.addedAt))
            } catch (e: Exception) { "" }

            holder.tvInfo.text = "$displayName（$forumName）"
            AccessibilityUtils.setDescription(
                holder.tvInfo,
                "屏蔽用户：$displayName，社区：$forumName，屏蔽时间：$dateStr"
            )
            // Putting the name in the button description lets a screen reader tell each row's
            // unblock button apart.
            holder.btnUnblock.setContentDescription("解除屏蔽$displayName")
            holder.btnUnblock.setOnClickListener { onUnblock(item) }
        }

        override fun getItemCount() = items.size
    }
}
