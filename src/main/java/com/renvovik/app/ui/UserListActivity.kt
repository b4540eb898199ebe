/*
 * Shows a paged list of one user's friends or fans, reusing the thread-list layout with its post,
 * forum and search controls hidden. onCreate reads plugin_id, uid, type and username from the
 * intent, wires the adapter and listeners, then starts the first load. refresh, loadMore and the
 * scroll listener all lead into loadUsers, which fetches one page from the forum plugin in
 * lifecycleScope and appends it to the users list the adapter reads directly. page, hasMore,
 * isLoading and loadGeneration are the shared paging state, and only the newest load's answer is
 * applied.
 */
package com.renvovik.app.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.mineto.forum.plugin.base.PluginManager
import com.mineto.forum.plugin.base.model.UserProfile
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.renvovik.app.R
import com.renvovik.app.core.base.AccessibilityUtils
import com.renvovik.app.core.base.BaseActivity
import kotlinx.coroutines.launch

/**
 * 用户列表页：显示好友列表或粉丝列表
 *
 * 通过 Intent extra "type" 区分模式：
 * - "friends" → 好友列表（IForumAdapter.getFriends）
 * - "fans" → 粉丝列表（IForumAdapter.getFans）
 */
class UserListActivity : BaseActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var adapter: UserAdapter

    private lateinit var pluginId: String
    private lateinit var uid: String
    private var type: String = "friends" // "friends" or "fans"
    /**
     * 1-based number of the last page requested; loadMore raises it before fetching and a failed
     * fetch lowers it back.
     */
    private var page = 1
    /**
     * Turns false once a page comes back empty or shorter than 20 users; refresh sets it back to
     * true.
     */
    private var hasMore = true
    /**
     * True while a loadUsers coroutine runs; it stops loadMore and the scroll trigger from
     * starting overlapping requests.
     */
    private var isLoading = false
    /**
     * Raised by every loadUsers call; a finished request compares the value it captured against
     * this one.
     */
    private var loadGeneration = 0

    /**
     * The same list object is handed to UserAdapter, so every change here must be followed by a
     * notify call on the adapter.
     */
    private val users = mutableListOf<UserProfile>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_thread_list)

        // A missing plugin_id or uid finishes the activity and returns before any view or listener
        // is set up.
        pluginId = intent.getStringExtra("plugin_id") ?: run { finish(); return }
        uid = intent.getStringExtra("uid") ?: run { finish(); return }
        // Any value other than "fans" is handled as friends, both in the title and in loadUsers.
        type = intent.getStringExtra("type") ?: "friends"

        val username = intent.getStringExtra("username") ?: ""
        title = if (type == "fans") "$username 的粉丝" else "$username 的好友"

        // 隐藏不需要的 UI
        findViewById<FloatingActionButton>(R.id.fabPost)?.visibility = View.GONE
        // Safe calls let this step pass quietly if the layout lacks one of these ids.
        findViewById<View>(R.id.forumScroll)?.visibility = View.GONE
        findViewById<View>(R.id.etSearch)?.visibility = View.GONE
        findViewById<View>(R.id.btnSearch)?.visibility = View.GONE

        recyclerView = findViewById(R.id.recyclerThreads)
        swipeRefresh = findViewById(R.id.swipeRefresh)

        // Clicking a row opens that user's profile under the same plugin; the footer button calls
        // loadMore.
        adapter = UserAdapter(
            items = users,
            onClick = { user ->
                val intent = Intent(this, UserProfileActivity::class.java)
                intent.putExtra("plugin_id", pluginId)
                intent.putExtra("uid", user.uid)
                startActivity(intent)
            },
            onLoadMore = { loadMore() }
        )

        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        swipeRefresh.setOnRefreshListener { refresh() }

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                val lm = rv.layoutManager as LinearLayoutManager
                // Prefetches when the last visible row is within three rows of the end. For
                // example, with 20 users loaded, reaching position 17 asks for the next page.
                // isLoading and hasMore stop repeated calls while scrolling.
                if (lm.findLastVisibleItemPosition() >= users.size - 3 && !isLoading && hasMore) {
                    loadMore()
                }
            }
        })

        loadUsers(isRefresh = true)
    }

    /**
     * Resets paging and empties the list and footer before reloading, so page 1 replaces the old
     * rows instead of adding to them.
     */
    private fun refresh() {
        page = 1
        hasMore = true
        users.clear()
        adapter.showLoadMore = false
        adapter.notifyDataSetChanged()
        loadUsers(isRefresh = true)
    }

    private fun loadMore() {
        // The footer button reaches loadMore without the scroll listener's checks, so the same
        // guard is repeated here.
        if (isLoading || !hasMore) return
        page++
        loadUsers(isRefresh = false)
    }

    private fun loadUsers(isRefresh: Boolean) {
        isLoading = true
        // A refresh can start while a next page is still on its way; only the newest load's answer
        // is used.
        val generation = ++loadGeneration
        // Only a refresh shows the pull-down spinner; a next-page load relies on the footer.
        if (isRefresh) swipeRefresh.isRefreshing = true

        lifecycleScope.launch {
            val plugin = PluginManager.getInstance().getForumAdapter(pluginId)
            if (plugin == null) {
                Toast.makeText(this@UserListActivity, "插件未找到", Toast.LENGTH_SHORT).show()
                speak("插件未找到", true)
                swipeRefresh.isRefreshing = false
                isLoading = false
                return@launch
            }

            val result = if (type == "fans") {
                plugin.getFans(uid, page)
            } else {
                plugin.getFriends(uid, page)
            }
            // An answer from an older generation returns here without touching the list, isLoading
            // or the spinner, since the newer load owns them.
            if (generation != loadGeneration) return@launch

            result.onSuccess { newUsers ->
                adapter.loadMoreText = "加载更多"
                // An empty page ends paging; the spoken message tells whether there are no users
                // at all or just no further page.
                if (newUsers.isEmpty()) {
                    hasMore = false
                    adapter.showLoadMore = false
                    if (isRefresh) {
                        speak("暂无用户", true)
                    } else {
                        speak("没有更多了", true)
                    }
                } else {
                    val insertStart = users.size
                    users.addAll(newUsers)
                    adapter.notifyItemRangeInserted(insertStart, newUsers.size)

                    // A page shorter than 20 is taken as the last one. For example, 20 users keep
                    // the footer, while 13 hide it and stop further loads.
                    if (newUsers.size < 20) {
                        hasMore = false
                        adapter.showLoadMore = false
                    } else {
                        adapter.showLoadMore = true
                    }

                    if (isRefresh) {
                        speak("共${users.size}位用户", true)
                    } else {
                        speak("已加载更多，新增${newUsers.size}位", true)
                    }
                }
                // A full redraw also picks up the footer's new visibility and text.
                adapter.notifyDataSetChanged()
            }.onFailure { e ->
                Toast.makeText(this@UserListActivity, "加载失败：${e.message}", Toast.LENGTH_SHORT).show()
                speak("加载失败：${e.message}", true)
                // Steps page back so the next loadMore asks for the same page again; the footer
                // becomes a retry button wired to loadMore.
                page--
                adapter.loadMoreText = "加载失败，点击重试"
                adapter.showLoadMore = true
                adapter.notifyDataSetChanged()
            }

            // Reached after both success and failure for the current generation, ending the
            // spinner and allowing the next load.
            swipeRefresh.isRefreshing = false
            isLoading = false
        }
    }

    // ==================== 用户适配器 ====================

    private class UserAdapter(
        private val items: MutableList<UserProfile>,
        private val onClick: (UserProfile) -> Unit,
        private val onLoadMore: () -> Unit,
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        companion object {
            private const val TYPE_ITEM = 0
            private const val TYPE_FOOTER = 1
        }

        /**
         * While true, one extra footer row follows the last user.
         */
        var showLoadMore = false
        /**
         * Footer label, switched to a retry prompt after a failed load and back to the normal text
         * on success.
         */
        var loadMoreText = "加载更多"

        override fun getItemViewType(position: Int): Int {
            // The footer sits at position items.size, one past the last user, and only while
            // showLoadMore is set.
            return if (showLoadMore && position == items.size) TYPE_FOOTER else TYPE_ITEM
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == TYPE_FOOTER) {
                // The footer is built in code as a full-width button instead of being inflated
                // from a layout.
                val button = Button(parent.context).apply {
                    layoutParams = RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    gravity = android.view.Gravity.CENTER
                    setPadding(0, 32, 0, 32)
                    text = loadMoreText
                    setOnClickListener { onLoadMore() }
                }
                FooterViewHolder(button)
            } else {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_user, parent, false)
                UserViewHolder(view)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is UserViewHolder) {
                // Rows read users straight from the shared list by position; the footer position
                // binds as FooterViewHolder and never reaches this line.
                val user = items[position]
                holder.tvName.text = user.username
                holder.tvGroup.text = user.groupName
                holder.tvStats.text = buildString {
                    append("主题${user.threads} 回帖${user.posts}")
                    if (user.isOnline) append(" 在线")
                }

                // Screen readers get one description combining name, group and counts; online
                // status appears only in the visible text.
                AccessibilityUtils.setDescription(holder.itemView,
                    "${user.username}，${user.groupName}，主题${user.threads}，回帖${user.posts}")
                AccessibilityUtils.expandTouchArea(holder.itemView)

                holder.itemView.setOnClickListener { onClick(user) }
            } else if (holder is FooterViewHolder) {
                (holder.itemView as Button).text = loadMoreText
                // Rebinding updates both the text and the description, so a changed loadMoreText
                // shows after notifyDataSetChanged.
                holder.itemView.contentDescription = loadMoreText
            }
        }

        /**
         * Users plus one footer row. For example, 20 users with the footer shown give 21.
         */
        override fun getItemCount(): Int = items.size + if (showLoadMore) 1 else 0

        class UserViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvName: TextView = view.findViewById(R.id.tvUserName)
            val tvGroup: TextView = view.findViewById(R.id.tvUserGroup)
            val tvStats: TextView = view.findViewById(R.id.tvUserStats)
        }

        class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view)
    }
}
