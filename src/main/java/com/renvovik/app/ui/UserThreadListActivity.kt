/*
 * Shows a paged list of one user's threads, fetched through the forum plugin named by the intent's
 * plugin id: either the threads they started or, when the type extra is "posts", the threads they
 * took part in. onCreate reads the extras, wires the adapter and listeners, and asks for page 1.
 * Both refresh and loadMore go through loadThreads, which shares page, hasMore, isLoading and the
 * threads list with the adapter. A generation counter throws away answers from loads that a newer
 * load has overtaken. Every outcome is also announced through speak.
 */
package com.renvovik.app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.mineto.forum.plugin.base.PluginManager
import com.mineto.forum.plugin.base.model.ThreadItem
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.renvovik.app.R
import com.renvovik.app.core.base.AccessibilityUtils
import com.renvovik.app.core.base.BaseActivity
import kotlinx.coroutines.launch

/**
 * 用户主题列表页面
 * 支持两种模式：用户发表的主题 / 用户参与的主题
 */
class UserThreadListActivity : BaseActivity() {

    private lateinit var uid: String
    private lateinit var pluginId: String
    /**
     * Only "posts" selects getUserPosts; any other value, including the default, selects
     * getUserThreads.
     */
    private var type: String = "threads"

    /**
     * Page numbers start at 1. The page is raised before a next-page load and lowered again on
     * failure, so a retry asks for the same page.
     */
    private var page = 1
    private var hasMore = true
    private val threads = mutableListOf<ThreadItem>()
    private var isLoading = false
    /**
     * Raised by every loadThreads call; each coroutine compares its captured copy against this
     * after the plugin answers.
     */
    private var loadGeneration = 0

    private lateinit var adapter: ThreadAdapter
    private lateinit var recyclerView: RecyclerView
    private lateinit var swipeRefresh: SwipeRefreshLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_thread_list)

        // Without a plugin id or a uid nothing can be loaded, so the activity finishes and returns
        // before any views are wired.
        pluginId = intent.getStringExtra("plugin_id") ?: run { finish(); return }
        uid = intent.getStringExtra("uid") ?: run { finish(); return }
        type = intent.getStringExtra("type") ?: "threads"
        val username = intent.getStringExtra("username") ?: ""

        title = if (type == "posts") "$username 参与的主题" else "$username 发表的主题"

        // 隐藏不需要的控件
        findViewById<FloatingActionButton>(R.id.fabPost)?.visibility = View.GONE
        findViewById<View>(R.id.forumScroll)?.visibility = View.GONE
        findViewById<View>(R.id.etSearch)?.visibility = View.GONE
        findViewById<View>(R.id.btnSearch)?.visibility = View.GONE

        recyclerView = findViewById(R.id.recyclerThreads)
        swipeRefresh = findViewById(R.id.swipeRefresh)

        // The adapter gets this same threads list, so changes made here appear only after the
        // matching notify call. The footer callback goes through loadMore, which ignores taps
        // while a load runs or when no pages remain.
        adapter = ThreadAdapter(threads, { thread ->
            val intent = android.content.Intent(this, ThreadDetailActivity::class.java)
            intent.putExtra("plugin_id", pluginId)
            intent.putExtra("tid", thread.tid)
            intent.putExtra("title", thread.title)
            startActivity(intent)
        }, {
            loadMore()
        })

        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        // 下拉刷新
        swipeRefresh.setOnRefreshListener { refresh() }

        // 滚动到底部触发加载更多
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                val lm = rv.layoutManager as LinearLayoutManager
                // Fires once the last visible row is within three of the end. For example, with 20
                // threads, position 17 or later starts the next page.
                if (lm.findLastVisibleItemPosition() >= threads.size - 3 && !isLoading && hasMore) {
                    loadMore()
                }
            }
        })

        loadThreads(isRefresh = true)
    }

    /**
     * Resets paging and empties the list before page 1 is fetched again. The generation bump
     * inside loadThreads makes a next-page answer still in flight be ignored.
     */
    private fun refresh() {
        page = 1
        hasMore = true
        threads.clear()
        // Hides the footer so the emptied list shows no stale "load more" row while reloading.
        adapter.showLoadMore = false
        adapter.notifyDataSetChanged()
        loadThreads(isRefresh = true)
    }

    private fun loadMore() {
        if (isLoading || !hasMore) return
        page++
        loadThreads(isRefresh = false)
    }

    private fun loadThreads(isRefresh: Boolean) {
        isLoading = true
        // A refresh can start while a next page is still on its way; only the newest load's answer
        // is used.
        val generation = ++loadGeneration
        // The pull-to-refresh spinner is shown only for page-1 loads, not for next-page loads.
        if (isRefresh) swipeRefresh.isRefreshing = true

        lifecycleScope.launch {
            val plugin = PluginManager.getInstance().getForumAdapter(pluginId)
            if (plugin == null) {
                Toast.makeText(this@UserThreadListActivity, "插件未找到", Toast.LENGTH_SHORT).show()
                speak("插件未找到", true)
                swipeRefresh.isRefreshing = false
                isLoading = false
                return@launch
            }

            val result = if (type == "posts") {
                plugin.getUserPosts(uid, page)
            } else {
                plugin.getUserThreads(uid, page)
            }
            // A stale load returns without clearing isLoading or the spinner; the newer load owns
            // both.
            if (generation != loadGeneration) return@launch
            result.onSuccess { list ->
                adapter.loadMoreText = "加载更多"
                // An empty page ends paging. On a refresh it means the user has no threads at all.
                if (list.isEmpty()) {
                    hasMore = false
                    adapter.showLoadMore = false
                    if (isRefresh) {
                        speak("暂无主题", true)
                    } else {
                        speak("没有更多了", true)
                    }
                } else {
                    // Rows are appended after the existing ones. For example, 20 existing plus 20
                    // new notifies an insert at 20 of size 20, covering positions 20 to 39.
                    val start = threads.size
                    threads.addAll(list)
                    adapter.notifyItemRangeInserted(start, list.size)
                    hasMore = true
                    adapter.showLoadMore = true
                    if (isRefresh) {
                        speak("共${threads.size}个主题", true)
                    } else {
                        speak("已加载更多，新增${list.size}条", true)
                    }
                }
                // A full rebind follows so the footer's visibility and text changes are drawn as
                // well.
                adapter.notifyDataSetChanged()
            }.onFailure { e ->
                Toast.makeText(this@UserThreadListActivity, "加载失败：${e.message}", Toast.LENGTH_SHORT).show()
                speak("加载失败：${e.message}", true)
                // After a failed refresh the page drops from 1 to 0, so the footer's retry, going
                // through loadMore, asks for page 1 again.
                page--
                adapter.loadMoreText = "加载失败，点击重试"
                adapter.showLoadMore = true
                adapter.notifyDataSetChanged()
            }
            // Reached on both success and failure, so the spinner and the loading flag are always
            // released for the current load.
            swipeRefresh.isRefreshing = false
            isLoading = false
        }
    }

    // ─── Adapter ──────────────────────────────────────────────────────────

    private class ThreadAdapter(
        private val items: List<ThreadItem>,
        private val onClick: (ThreadItem) -> Unit,
        private val onLoadMore: () -> Unit
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        companion object {
            private const val TYPE_ITEM = 0
            private const val TYPE_FOOTER = 1
        }

        /**
         * When true, one footer row follows the items. Callers must notify the adapter after
         * changing this or loadMoreText.
         */
        var showLoadMore = false
        var loadMoreText = "加载更多"

        override fun getItemViewType(position: Int): Int {
            // The footer sits at position items.size. For example, with 20 items the footer is
            // position 20.
            return if (showLoadMore && position == items.size) TYPE_FOOTER else TYPE_ITEM
        }

        class ThreadViewHolder(view: android.view.View) : RecyclerView.ViewHolder(view) {
            val tvTitle: TextView = view.findViewById(R.id.tvThreadTitle)
            val tvMeta: TextView = view.findViewById(R.id.tvThreadMeta)
        }

        class FooterViewHolder(view: android.view.View) : RecyclerView.ViewHolder(view)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == TYPE_FOOTER) {
                // The footer is built in code as a plain Button rather than inflated from a
                // layout.
                val view = android.widget.Button(parent.context)
                view.layoutParams = RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT
                )
                view.gravity = android.view.Gravity.CENTER
                view.setPadding(0, 32, 0, 32)
                view.text = loadMoreText
                view.setOnClickListener { onLoadMore() }
                FooterViewHolder(view)
            } else {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_thread, parent, false)
                ThreadViewHolder(view)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is ThreadViewHolder) {
                // Only item positions reach here, because the footer position always binds a
                // FooterViewHolder.
                val item = items[position]
                holder.tvTitle.text = item.title
                val sb = StringBuilder()
                // Only non-empty parts are joined, separated by two spaces; zero counts and blank
                // strings are left out. For example, author "a" with 3 replies and 0 views gives
                // "a  3回复".
                if (item.author.isNotEmpty()) sb.append(item.author)
                if (item.replyCount > 0) sb.append("  ${item.replyCount}回复")
                if (item.viewCount > 0) sb.append("  ${item.viewCount}浏览")
                if (item.lastReplyTime.isNotEmpty()) sb.append("  ${item.lastReplyTime}")
                holder.tvMeta.text = sb.toString()
                // 无障碍：给 ThreadViewHolder 的 itemView 添加 contentDescription 和 expandTouchArea
                val desc = "${item.title}，${sb}"
                AccessibilityUtils.setDescription(holder.itemView, desc)
                AccessibilityUtils.expandTouchArea(holder.itemView)
                // The listener is set again on every bind, so a recycled row opens the item it now
                // shows.
                holder.itemView.setOnClickListener { onClick(item) }
            } else if (holder is FooterViewHolder) {
                (holder.itemView as android.widget.Button).text = loadMoreText
                holder.itemView.contentDescription = loadMoreText
            }
        }

        /**
         * The item count is items.size, plus one when the footer is shown.
         */
        override fun getItemCount(): Int = items.size + if (showLoadMore) 1 else 0
    }
}
