/*
 * Shows a paged, pull-to-refresh list of threads from the forum plugin named by the "plugin_id"
 * extra, with one tab per home forum and a keyword search. onResume checks login first and, on the
 * first pass that clears it, fetches the home forums, builds the tabs, picks the first forum and
 * loads page 1. Tabs, search and refresh restart at page 1, and scrolling near the end asks for
 * the next page. loadThreads uses currentPage, isLoading and loadGeneration so that only the
 * newest request's result is applied, minus blocked authors, to the threads list the adapter
 * reads. hasRedirectedToLogin makes a second return without login close the screen.
 */
package com.renvovik.app.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.mineto.forum.plugin.base.IForumAdapter
import com.mineto.forum.plugin.base.PluginManager
import com.mineto.forum.plugin.base.model.ForumInfo
import com.mineto.forum.plugin.base.model.ThreadItem
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.renvovik.app.R
import com.renvovik.app.core.base.AccessibilityUtils
import com.renvovik.app.core.base.BaseActivity
import com.renvovik.app.core.util.BlockManager
import kotlinx.coroutines.launch

class ThreadListActivity : BaseActivity() {

    /**
     * The adapter is given this same list instance, so it must be mutated in place and never
     * reassigned, or the adapter would keep showing the old list.
     */
    private val threads = mutableListOf<ThreadItem>()
    private val forums = mutableListOf<ForumInfo>()
    private lateinit var adapter: ThreadAdapter
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var fabPost: FloatingActionButton
    private lateinit var forumTabs: LinearLayout
    private lateinit var etSearch: EditText
    private lateinit var btnSearch: Button

    private lateinit var plugin: IForumAdapter
    /**
     * Last page whose result was applied; the scroll listener asks for currentPage + 1.
     */
    private var currentPage = 1
    private var isLoading = false
    /**
     * Bumped by every started load; a coroutine whose captured value no longer matches throws its
     * result away.
     */
    private var loadGeneration = 0
    /**
     * Stays "0" until the home forums load or a tab is picked.
     */
    private var fid = "0"
    private var searchKeyword = ""
    /**
     * Time of the last accepted pull-refresh; starting at 0 lets the first refresh through.
     */
    private var lastRefreshTime = 0L

    companion object {
        private const val REFRESH_COOLDOWN_MS = 3000L
    }

    //----------覆写 onCreate----------
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_thread_list)

        // finish() inside onCreate skips onResume, so the lateinit plugin left unset here is never
        // read.
        val pluginId = intent.getStringExtra("plugin_id") ?: run { finish(); return }
        plugin = PluginManager.getInstance().getForumAdapter(pluginId) ?: run { finish(); return }
        title = plugin.forumName

        swipeRefresh = findViewById(R.id.swipeRefresh)
        recyclerView = findViewById(R.id.recyclerThreads)
        fabPost = findViewById(R.id.fabPost)
        forumTabs = findViewById(R.id.forumTabs)
        etSearch = findViewById(R.id.etSearch)
        btnSearch = findViewById(R.id.btnSearch)

        adapter = ThreadAdapter(threads) { thread ->
            val intent = Intent(this, ThreadDetailActivity::class.java)
            intent.putExtra("plugin_id", pluginId)
            intent.putExtra("tid", thread.tid)
            intent.putExtra("title", thread.title)
            startActivity(intent)
        }

        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        swipeRefresh.setOnRefreshListener {
            val now = System.currentTimeMillis()
            // Example: a refresh accepted at 10000 ms, then another at 12000 ms gives 2000 < 3000,
            // which is rejected and only clears the spinner. One at 13000 ms is accepted. Rejected
            // attempts do not move lastRefreshTime.
            if (now - lastRefreshTime < REFRESH_COOLDOWN_MS) {
                Toast.makeText(this, "操作太频繁，请稍后再试", Toast.LENGTH_SHORT).show()
                speak("操作太频繁，请稍后再试", true)
                swipeRefresh.isRefreshing = false
                return@setOnRefreshListener
            }
            lastRefreshTime = now
            loadThreads(1)
        }

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                val lm = rv.layoutManager as LinearLayoutManager
                // Fires when the last visible row is within three of the end. For example, with 20
                // threads, row 17 triggers the next page. The isLoading check avoids a call that
                // loadThreads would drop anyway.
                if (lm.findLastVisibleItemPosition() >= threads.size - 3 && !isLoading) {
                    loadThreads(currentPage + 1)
                }
            }
        })

        fabPost.setOnClickListener {
            // isLogin is a suspend call, so the check runs in lifecycleScope.
            lifecycleScope.launch {
                if (!plugin.isLogin()) {
                    // Setting the flag means that, for a forum that requires login, coming back
                    // still logged out closes this screen in onResume.
                    hasRedirectedToLogin = true
                    val loginIntent = Intent(this@ThreadListActivity, LoginActivity::class.java)
                    loginIntent.putExtra("plugin_id", pluginId)
                    startActivity(loginIntent)
                } else {
                    val intent = Intent(this@ThreadListActivity, PostActivity::class.java)
                    intent.putExtra("plugin_id", pluginId)
                    // A forum id starting with "0_" is sent to the post screen as "0".
                    intent.putExtra("fid", if (fid.startsWith("0_")) "0" else fid)
                    intent.putExtra("is_reply", false)
                    startActivity(intent)
                }
            }
        }
        AccessibilityUtils.setDescription(fabPost, "发帖")

        btnSearch.setOnClickListener {
            doSearch()
        }
        etSearch.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH) {
                doSearch()
                true
            } else false
        }
    }

    private fun doSearch() {
        val keyword = etSearch.text.toString().trim()
        if (keyword.isEmpty()) {
            Toast.makeText(this, "请输入搜索关键词", Toast.LENGTH_SHORT).show()
            speak("请输入搜索关键词", true)
            return
        }
        // While set, loadThreads uses searchThreads for this page, later pages and refreshes,
        // until a tab click clears it.
        searchKeyword = keyword
        title = "搜索：$keyword"
        loadThreads(1)
        speak("正在搜索$keyword", true)
    }

    /**
     * Keeps the forum and thread load to the first resume that passes the login check, so
     * returning from detail or post screens keeps the list.
     */
    private var hasLoadedOnce = false
    /**
     * Marks that a login screen was opened from here; onResume clears it once the login check
     * passes.
     */
    private var hasRedirectedToLogin = false

    //----------覆写 onResume----------
    override fun onResume() {
        super.onResume()
        lifecycleScope.launch {
            // Runs on every resume, so it is checked again after returning from LoginActivity. For
            // example, on the first resume while logged out the flag is set and login opens. On
            // coming back still logged out, the flag is already set, so the screen finishes. After
            // a successful login the flag is cleared and the first load runs.
            if (plugin.requiresLogin && !plugin.isLogin()) {
                if (hasRedirectedToLogin) {
                    finish()
                    return@launch
                }
                hasRedirectedToLogin = true
                val loginIntent = Intent(this@ThreadListActivity, LoginActivity::class.java)
                loginIntent.putExtra("plugin_id", plugin.pluginId)
                startActivity(loginIntent)
                Toast.makeText(this@ThreadListActivity, "该社区需要登录后浏览", Toast.LENGTH_SHORT).show()
                speak("该社区需要登录后浏览", true)
                return@launch
            }
            hasRedirectedToLogin = false
            if (!hasLoadedOnce) {
                hasLoadedOnce = true
                loadForumsAndThreads()
            }
        }
    }

    //----------加载板块列表和帖子----------
    private fun loadForumsAndThreads() {
        lifecycleScope.launch {
            val forumsResult = plugin.getHomeForums()
            // If the forum fetch fails, no tabs are built and fid keeps its value, but threads
            // still load below.
            forumsResult.onSuccess { forumList ->
                forums.clear()
                forums.addAll(forumList)
                buildForumTabs()
                if (forums.isNotEmpty()) {
                    // Matches the tab at index 0, which buildForumTabs marks selected.
                    fid = forums[0].fid
                }
            }
            loadThreads(1)
        }
    }

    private fun buildForumTabs() {
        // Clearing first keeps repeated calls from stacking duplicate tabs.
        forumTabs.removeAllViews()
        for ((index, forum) in forums.withIndex()) {
            val btn = LayoutInflater.from(this)
                .inflate(R.layout.item_forum_tab, forumTabs, false) as Button
            btn.text = forum.name
            btn.isSelected = (index == 0)
            btn.contentDescription = forum.name
            btn.setOnClickListener {
                // Every child is cast to Button, so forumTabs must hold only the inflated tab
                // buttons.
                for (i in 0 until forumTabs.childCount) {
                    (forumTabs.getChildAt(i) as Button).isSelected = false
                }
                btn.isSelected = true
                fid = forum.fid
                // Switching forums drops any search, so the list goes back to that forum's
                // threads.
                searchKeyword = ""
                etSearch.setText("")
                title = plugin.forumName
                loadThreads(1)
                speak("已切换到${forum.name}", true)
            }
            forumTabs.addView(btn)
        }
    }

    //----------加载帖子----------
    /** 判断帖子是否被屏蔽（按用户ID优先，按用户名兜底） */
    private fun isBlockedThread(t: ThreadItem): Boolean {
        return if (t.authorId.isNotEmpty()) {
            BlockManager.isBlocked(plugin.pluginId, t.authorId)
        } else {
            BlockManager.isBlockedName(plugin.pluginId, t.author)
        }
    }

    private fun loadThreads(page: Int) {
        // A next page asked for while loading is dropped, not queued. A first page (tab, search,
        // refresh) always starts, and the answer of the load it replaces is dropped.
        if (isLoading && page != 1) return
        isLoading = true
        val generation = ++loadGeneration
        // Only a first-page load shows the pull spinner; next pages load without it.
        swipeRefresh.isRefreshing = page == 1

        lifecycleScope.launch {
            val result = if (searchKeyword.isNotEmpty()) {
                plugin.searchThreads(searchKeyword, page)
            } else {
                plugin.getThreadList(fid, page)
            }
            // A stale result also skips the reset of isLoading and the spinner below, which the
            // newer load does when it finishes.
            if (generation != loadGeneration) return@launch
            result.onSuccess { list ->
                // 过滤已屏蔽用户的帖子
                val filtered = list.filter { !isBlockedThread(it) }
                // Page 1 replaces the list; any other page appends to it.
                if (page == 1) {
                    threads.clear()
                    currentPage = 1
                }
                val startPos = threads.size
                threads.addAll(filtered)
                adapter.notifyDataSetChanged()
                // An empty page still advances currentPage, so the next scroll asks for the page
                // after it.
                currentPage = page
                if (page == 1) {
                    if (searchKeyword.isNotEmpty()) {
                        speak("搜索到${filtered.size}条结果", true)
                    } else {
                        speak("已加载${filtered.size}条帖子", true)
                    }
                } else {
                    if (filtered.isEmpty()) {
                        speak("没有更多帖子了", true)
                    } else {
                        speak("已加载更多，新增${filtered.size}条帖子", true)
                    }
                }
            }
            result.onFailure { e ->
                val msg = e.message ?: "未知错误"
                // A failure whose message mentions login, in Chinese or in English in any case,
                // opens the login screen. It also sets the flag, so onResume closes the screen if
                // the forum requires login and the user returns still logged out.
                if (msg.contains("登录") || msg.contains("login", ignoreCase = true)) {
                    hasRedirectedToLogin = true
                    val loginIntent = Intent(this@ThreadListActivity, LoginActivity::class.java)
                    loginIntent.putExtra("plugin_id", plugin.pluginId)
                    startActivity(loginIntent)
                }
                Toast.makeText(this@ThreadListActivity, "加载失败：$msg", Toast.LENGTH_SHORT).show()
                speak("加载失败：$msg", true)
            }
            // Runs after either outcome, but only for the current generation.
            isLoading = false
            swipeRefresh.isRefreshing = false
        }
    }

    //----------帖子列表适配器----------
    private class ThreadAdapter(
        private val items: List<ThreadItem>,
        private val onClick: (ThreadItem) -> Unit
    ) : RecyclerView.Adapter<ThreadAdapter.ViewHolder>() {

        /**
         * The adapter reads the activity's threads list by reference, so the activity's
         * notifyDataSetChanged call is what refreshes it.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_thread, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]
            // Pinned wins over essence: a thread that is both shows only the pinned prefix.
            val prefix = when {
                item.isTop -> "置顶 "
                item.isEssence -> "精华 "
                else -> ""
            }
            holder.tvTitle.text = "$prefix${item.title}"
            holder.tvMeta.text = "${item.author}  回复${item.replyCount}  浏览${item.viewCount}"

            // Joins prefix, title, author and both counts into one description for the whole row.
            AccessibilityUtils.setDescription(
                holder.itemView,
                "$prefix${item.title}，作者${item.author}，回复${item.replyCount}，浏览${item.viewCount}"
            )
            AccessibilityUtils.expandTouchArea(holder.itemView)

            // Set on every bind so that a recycled row opens the item now bound to it, not an
            // earlier one.
            holder.itemView.setOnClickListener { onClick(item) }
        }

        override fun getItemCount() = items.size

        /**
         * Holds the two text views looked up once per inflated row, so binding does no lookups.
         */
        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvTitle: TextView = view.findViewById(R.id.tvThreadTitle)
            val tvMeta: TextView = view.findViewById(R.id.tvThreadMeta)
        }
    }
}
