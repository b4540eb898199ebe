/*
 * Shows one forum thread as a scrolling list of posts and lets the user reply, quote, filter,
 * block, share and attach audio or links. The forum adapter is looked up by plugin id each time it
 * is needed. onCreate reads the plugin and thread ids, binds PostAdapter to the shared posts list
 * and calls loadDetail. loadDetail replaces that list with the first page and then runs
 * pendingAfterReload or restores the saved position. loadMoreReplies and loadMoreForRestore append
 * later pages. posts, currentPage and hasMoreReplies are shared by these loaders, so every change
 * to posts is followed by notifyDataSetChanged.
 */
package com.renvovik.app.ui

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mineto.forum.plugin.base.PluginManager
import com.mineto.forum.plugin.base.model.PostItem
import com.renvovik.app.R
import com.renvovik.app.core.base.AccessibilityUtils
import com.renvovik.app.core.base.BaseActivity
import com.renvovik.app.core.security.AntiCheatManager
import com.renvovik.app.core.util.AudioPlayer
import com.renvovik.app.core.util.AudioUploadHelper
import com.renvovik.app.core.util.BlockManager
import com.renvovik.app.core.util.ContentRenderer
import com.renvovik.app.core.util.HistoryManager
import kotlinx.coroutines.launch

/**
 * 帖子详情页 — 列表化展示，TalkBack同步朗读，多层回帖/引用功能
 */
class ThreadDetailActivity : BaseActivity() {

    /**
     * Both ids come from intent extras. onCreate finishes the activity and returns before anything
     * else runs if either is missing, so later code can read them freely.
     */
    internal lateinit var pluginId: String
    internal lateinit var tid: String
    private lateinit var detailPrefs: android.content.SharedPreferences
    private lateinit var switchSimpleMode: Switch
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: PostAdapter
    /**
     * The one backing list for the screen. PostAdapter keeps a reference to this same list, so
     * additions and removals here only appear after notifyDataSetChanged.
     */
    private val posts = mutableListOf<PostItem>()
    /**
     * The page most recently fetched. loadDetail resets it to 1, and the next request always asks
     * for currentPage + 1. It advances only when a page actually adds posts.
     */
    private var currentPage = 1
    /**
     * Drives both the scroll-triggered paging and the adapter's load-more row. It is cleared on an
     * empty page, an all-duplicate page or a short page.
     */
    private var hasMoreReplies = false
    /**
     * Set before a loadMoreReplies coroutine starts and cleared in its finally block. While it is
     * set, further scroll events cannot start a second fetch of the same page.
     */
    private var isLoadingMore = false
    /**
     * Timestamp of the last scroll-triggered fetch. onScrolled ignores further triggers for 1500
     * ms after it.
     */
    private var lastLoadMoreTime = 0L

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity starts. A null uri means the picker was cancelled, and nothing happens.
     */
    private val audioPickerLauncher = registerForActivityResult(androidx.activity.result.contract.ActivityResultContracts.GetContent()) { uri ->
        uri?.let { uploadAudio(it) }
    }

    /**
     * Expects VoiceRecordActivity to return audio_url and, optionally, audio_name in its result
     * intent. A cancelled result or an empty URL inserts nothing.
     */
    private val voiceRecordLauncher = registerForActivityResult(androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            val audioUrl = result.data?.getStringExtra("audio_url")
            val audioName = result.data?.getStringExtra("audio_name") ?: "语音"
            if (!audioUrl.isNullOrEmpty()) {
                val plugin = PluginManager.getInstance().getForumAdapter(pluginId)
                // When no forum adapter is found or formatAudio returns null, a plain tag is built
                // with the name after a pipe. For example, URL a.mp3 with name x gives
                // [audio]a.mp3|x[/audio].
                val audioTag = plugin?.formatAudio(audioUrl, audioName) ?: "[audio]${audioUrl}|${audioName}[/audio]"
                insertTextAtCursor(audioTag)
                speak("已插入音频", true)
            }
        }
    }

    /**
     * Internal so the reply helpers that take this activity as an argument can show, read and
     * update the reply bar.
     */
    internal lateinit var bottomReplyBar: LinearLayout
    internal lateinit var etReplyContent: EditText
    internal lateinit var btnSendReply: Button
    private lateinit var btnAddMedia: android.widget.ImageButton
    /**
     * While true, doSendDirectReply returns at once, so a second tap or Enter press cannot send
     * the same reply twice.
     */
    internal var isSending = false

    /** Reply target pid */
    internal var replyToPid: String? = null

    /** 重新加载完成后要执行的动作 */
    internal var pendingAfterReload: (() -> Unit)? = null

    /**
     * Order matters: setContentView must come before any findViewById, and the id checks come
     * first so no view or listener is set up for an activity that is finishing.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_thread_detail)

        pluginId = intent.getStringExtra("plugin_id") ?: run { finish(); return }
        tid = intent.getStringExtra("tid") ?: run { finish(); return }
        title = intent.getStringExtra("title") ?: "帖子详情"

        // A private prefs file holding simple_mode, position_memory, reply_jump_action, the
        // per-thread pos_ and browse_pos_ positions and the just_replied_ markers.
        detailPrefs = getSharedPreferences("thread_detail_prefs", MODE_PRIVATE)
        switchSimpleMode = findViewById(R.id.switchSimpleMode)
        // The saved state is applied before the listener is attached, so restoring it does not
        // persist it again or speak an announcement.
        switchSimpleMode.isChecked = detailPrefs.getBoolean("simple_mode", false)
        switchSimpleMode.setOnCheckedChangeListener { _, checked ->
            detailPrefs.edit().putBoolean("simple_mode", checked).apply()
            // Every row is rebound because simple mode changes both the visible text and the
            // accessibility description of each post.
            adapter.simpleMode = checked
            adapter.notifyDataSetChanged()
            speak(if (checked) "简洁模式已开启，页面只显示名字、一行正文和时间，读屏仍可朗读完整内容" else "简洁模式已关闭，显示完整内容", true)
        }

        recyclerView = findViewById(R.id.recyclerPosts)
        bottomReplyBar = findViewById(R.id.bottomReplyBar)
        etReplyContent = findViewById(R.id.etReplyContent)
        btnSendReply = findViewById(R.id.btnSendReply)
        btnAddMedia = findViewById(R.id.btnAddMedia)

        // The adapter shares the posts list by reference. Tapping a row opens showPostMenu for
        // that post.
        adapter = PostAdapter(posts, { post -> showPostMenu(post) }, { loadMoreReplies() })
        adapter.simpleMode = switchSimpleMode.isChecked
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        // Enable infinite scroll
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // Every scroll saves the position, throttled to once per 2 s. Paging starts only when
            // scrolling down, more pages exist, no load is running and 1500 ms have passed.
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(rv, dx, dy)
                saveCurrentPositionThrottled()
                if (dy <= 0 || !hasMoreReplies || isLoadingMore) return
                val now = System.currentTimeMillis()
                if (now - lastLoadMoreTime < 1500) return
                val lm = rv.layoutManager as? LinearLayoutManager ?: return
                val lastVisible = lm.findLastVisibleItemPosition()
                val total = adapter.itemCount
                // Triggers within two rows of the end. With 21 posts plus the load-more row, total
                // is 22, so a last visible position of 20 or more starts the next page.
                if (lastVisible >= total - 2) {
                    lastLoadMoreTime = now
                    loadMoreReplies()
                }
            }
        })

        // Media picker button
        btnAddMedia.setOnClickListener { showMediaPickerDialog() }

        // Enter key behavior
        etReplyContent.setOnKeyListener { _, keyCode, event ->
            val prefs = getSharedPreferences("app_settings", MODE_PRIVATE)
            // The setting is read on every key event, so a change made in settings applies without
            // reopening this screen.
            val enterToSend = prefs.getBoolean("enter_to_send", false)
            // Only the key-down of a plain Enter sends. Shift+Enter, or Enter when the setting is
            // off, returns false so the EditText handles the key normally.
            if (enterToSend && keyCode == android.view.KeyEvent.KEYCODE_ENTER &&
                event.action == android.view.KeyEvent.ACTION_DOWN && !event.isShiftPressed) {
                sendDirectReply()
                true
            } else false
        }

        // Send button
        btnSendReply.setOnClickListener { sendDirectReply() }

        updateBottomBarVisibility()

        // The first load. onResume sees an empty list until this fills it, so it does not start a
        // second load on the first resume.
        loadDetail()
    }

    override fun onResume() {
        super.onResume()
        updateBottomBarVisibility()
        // 回帖成功返回后，触发跳转
        val justRepliedAt = detailPrefs.getLong("just_replied_${pluginId}_$tid", 0L)
        if (justRepliedAt > 0 && System.currentTimeMillis() - justRepliedAt < 120_000) {
            detailPrefs.edit().remove("just_replied_${pluginId}_$tid").apply()
            // Deferred rather than run now, because the jump needs the reloaded list; loadDetail
            // runs it after the new posts are in.
            pendingAfterReload = { performReplyJump() }
        }
        // Each later return to the screen reloads page one so new replies appear; any pending
        // reply jump runs after that reload.
        if (posts.isNotEmpty()) {
            loadDetail()
        }
    }

    private var lastPosSaveAt = 0L

    override fun onPause() {
        super.onPause()
        // Saved without throttling so the final position is kept even if the last scroll save was
        // skipped.
        saveCurrentPosition()
    }

    private fun saveCurrentPositionThrottled() {
        val now = System.currentTimeMillis()
        // At most one save per 2000 ms while scrolling.
        if (now - lastPosSaveAt < 2000) return
        lastPosSaveAt = now
        saveCurrentPosition()
    }

    private fun getPosKey(): String = "pos_${pluginId}_$tid"

    private fun saveCurrentPosition() {
        // position_memory defaults to true. When it is off, nothing is written.
        if (!detailPrefs.getBoolean("position_memory", true)) return
        val lm = recyclerView.layoutManager as? LinearLayoutManager ?: return
        val pos = lm.findFirstVisibleItemPosition()
        // A first visible position of 0, or NO_POSITION (-1), is not written, so an earlier saved
        // value stays in place.
        if (pos > 0) {
            detailPrefs.edit().putInt(getPosKey(), pos).apply()
        }
    }

    /**
     * Scrolls straight to the saved position when it is already loaded. Otherwise it pages in more
     * replies first. Nothing is done for a saved value of 0.
     */
    private fun restoreReadingPosition() {
        val saved = detailPrefs.getInt(getPosKey(), 0)
        if (saved <= 0) return
        if (saved < posts.size) {
            recyclerView.scrollToPosition(saved)
            speak("已恢复到上次浏览位置", true)
            return
        }
        // 按需分页直到覆盖位置
        if (!hasMoreReplies) return
        lifecycleScope.launch {
            var guard = 0
            // Loads at most 10 extra pages. With 21 posts loaded and 20 per page, a saved position
            // of 45 needs two pages: 41, then 61 posts.
            while (posts.size <= saved && hasMoreReplies && guard < 10) {
                if (!loadMoreForRestore()) break
                guard++
            }
            // Clamped to the last loaded row in case paging stopped before reaching the saved
            // position.
            val target = saved.coerceAtMost(posts.size - 1)
            recyclerView.scrollToPosition(target)
            speak("已恢复到上次浏览位置", true)
        }
    }

    /**
     * Fetches the next page inside the caller's coroutine and returns true only if at least one
     * non-blocked post was added. An empty page or a failure ends paging. A page made up entirely
     * of blocked posts returns false, which stops the restore and reply-jump loops. It does not
     * check isLoadingMore, drop duplicate pids or apply the 20-post rule.
     */
    private suspend fun loadMoreForRestore(): Boolean {
        val plugin = PluginManager.getInstance().getForumAdapter(pluginId) ?: return false
        if (!hasMoreReplies) return false
        val nextPage = currentPage + 1
        var added = false
        val result = plugin.loadMoreReplies(tid, nextPage)
        result.onSuccess { newPosts ->
            if (newPosts.isEmpty()) {
                hasMoreReplies = false; adapter.showLoadMore = false
            } else {
                val filtered = newPosts.filterNot { isBlockedPost(it) }
                posts.addAll(filtered); currentPage = nextPage
                if (filtered.isNotEmpty()) added = true
            }
            adapter.notifyDataSetChanged()
        }
        result.onFailure { hasMoreReplies = false; adapter.showLoadMore = false; adapter.notifyDataSetChanged() }
        return added
    }

    /**
     * reply_jump_action defaults to 1. Action 0 goes to the top. Action 1 goes to the browse
     * position openReply saved. Action 2 pages to the end, where the new reply is expected to be.
     */
    internal fun performReplyJump() {
        val action = detailPrefs.getInt("reply_jump_action", 1)
        when (action) {
            0 -> { recyclerView.scrollToPosition(0); speak("已回到楼主位置", true) }
            1 -> {
                val pos = detailPrefs.getInt("browse_pos_${pluginId}_$tid", 0)
                // Kept within the loaded rows. For example, a saved position of 30 with 21 posts
                // loaded becomes 20.
                val target = pos.coerceAtMost(posts.size - 1).coerceAtLeast(0)
                recyclerView.scrollToPosition(target)
                speak("已回到浏览位置", true)
            }
            2 -> {
                lifecycleScope.launch {
                    speak("正在定位到您的回复", true)
                    var guard = 0
                    // At most 15 pages are loaded before scrolling to the last row.
                    while (hasMoreReplies && guard < 15) {
                        if (!loadMoreForRestore()) break
                        guard++
                    }
                    recyclerView.scrollToPosition(posts.size - 1)
                    speak("已定位到您的回复", true)
                }
            }
        }
    }

    private fun updateBottomBarVisibility() {
        // Does nothing when the plugin id has no forum adapter. Otherwise the work is done by the
        // suspend overload taking the plugin and this activity.
        val plugin = PluginManager.getInstance().getForumAdapter(pluginId) ?: return
        lifecycleScope.launch {
            updateBottomBarVisibility(plugin, this@ThreadDetailActivity)
        }
    }

    /**
     * Empty or whitespace-only input only shows a toast. Otherwise the attempt is recorded and a
     * behaviour check runs. A warning shows a dialog that still lets the user send.
     */
    private fun sendDirectReply() {
        val content = etReplyContent.text.toString().trim()
        if (content.isEmpty()) {
            Toast.makeText(this, "请输入回复内容", Toast.LENGTH_SHORT).show()
            return
        }
        // Recorded before the behaviour check, so every non-empty attempt is recorded, including
        // ones the user later cancels at the warning dialog.
        AntiCheatManager.onPostAction(this, "reply", content, pluginId)
        val (hasWarning, warnings) = com.renvovik.app.core.security.BehaviorMonitor(this).checkBehavior(content)
        if (hasWarning) { showReplyFreqWarningDialog(warnings, content); return }
        doSendDirectReply(content)
    }

    /**
     * A non-blocking warning. The positive button sends exactly as without a warning, and the
     * negative button only closes the dialog.
     */
    private fun showReplyFreqWarningDialog(warnings: List<String>, content: String) {
        AntiCheatManager.onPostAction(this, "freq_warning", content, pluginId)
        AlertDialog.Builder(this)
            .setTitle("操作频率提醒")
            .setMessage(warnings.joinToString("\n", transform = ThreadDetailReplyFreqFormatter) + "\n\n这只是一次提醒，不会阻止您回复。频繁操作可能被社区平台判定异常，建议稍作休息。")
            .setPositiveButton("仍要回复") { _, _ ->
                AntiCheatManager.onPostAction(this, "freq_warning_continue", content, pluginId)
                doSendDirectReply(content)
            }
            .setNegativeButton("休息一下", null)
            .show()
        speak("操作频率提醒，${warnings.first()}，这只是一次提醒，不会阻止您回复", true)
    }

    /**
     * The button is disabled and relabelled before the network call. The target pid is read now,
     * so a later change to replyToPid does not affect this send.
     */
    private fun doSendDirectReply(content: String) {
        if (isSending) return
        isSending = true
        btnSendReply.isEnabled = false
        btnSendReply.text = "发送中"
        speak("正在发送回复", true)
        val plugin = PluginManager.getInstance().getForumAdapter(pluginId) ?: return
        val targetPid = replyToPid
        lifecycleScope.launch {
            sendDirectReply(plugin, this@ThreadDetailActivity, content, targetPid)
        }
    }

    /**
     * Saves the first visible row as browse_pos before opening the reply screen, so reply-jump
     * action 1 can return here after the reload.
     */
    private fun openReply(quoteText: String = "", replyPid: String? = null) {
        // 保存当前浏览位置
        val lm = recyclerView.layoutManager as? LinearLayoutManager
        val curPos = lm?.findFirstVisibleItemPosition() ?: 0
        detailPrefs.edit().putInt("browse_pos_${pluginId}_$tid", curPos).apply()
        val plugin = PluginManager.getInstance().getForumAdapter(pluginId) ?: return
        lifecycleScope.launch {
            openReply(plugin, this@ThreadDetailActivity, quoteText, replyPid)
        }
    }

    private fun quotePost(post: PostItem) {
        val plugin = PluginManager.getInstance().getForumAdapter(pluginId) ?: return
        // The forum adapter builds the quote text from floor, author and content. No reply pid is
        // passed, so this opens a plain reply.
        val quote = plugin.formatQuote(post.floor, post.author, post.content)
        openReply(quote)
    }

    private fun replyPost(post: PostItem) {
        val label = floorDisplay(post)
        // A fixed header naming the floor and author, followed by a divider line.
        val quote = "回复 $label @${post.author}：\n—————\n"
        // Set here so a send from the bottom bar also targets this post, as well as being passed
        // to the reply screen.
        replyToPid = post.pid
        openReply(quote, replyPid = post.pid)
    }

    private fun openUserProfile(uid: String, name: String) {
        // Posts without an author id, and forums whose adapter lacks user centre support, open
        // nothing.
        if (uid.isEmpty()) return
        val plugin = PluginManager.getInstance().getForumAdapter(pluginId) ?: return
        if (!plugin.supportsUserCenter) return
        val intent = Intent(this, com.renvovik.app.ui.UserProfileActivity::class.java)
        intent.putExtra("plugin_id", pluginId)
        intent.putExtra("uid", uid)
        startActivity(intent)
    }

    private fun openUserPosts(post: PostItem) {
        // Opens the author's replies only when the id is known and the forum supports user thread
        // lists.
        if (post.authorId.isEmpty()) return
        val plugin = PluginManager.getInstance().getForumAdapter(pluginId) ?: return
        if (!plugin.supportsUserThreads) return
        val intent = Intent(this, com.renvovik.app.ui.UserThreadListActivity::class.java)
        intent.putExtra("plugin_id", pluginId)
        intent.putExtra("uid", post.authorId)
        intent.putExtra("type", "posts")
        intent.putExtra("username", post.author)
        startActivity(intent)
    }

    /**
     * Only the adapter's filter changes, and posts stays complete. While the filter is set,
     * getItemCount leaves out the load-more row.
     */
    private fun applyAuthorFilter(post: PostItem) {
        adapter.filterAuthorId = post.authorId
        adapter.filterAuthorName = post.author
        adapter.notifyDataSetChanged()
        speak("已切换为只看 ${post.author} 的发言，帖子菜单里可显示全部楼层", true)
    }

    private fun clearAuthorFilter() {
        adapter.filterAuthorId = null
        adapter.filterAuthorName = ""
        adapter.notifyDataSetChanged()
        speak("已显示全部楼层", true)
    }

    /** 分享本帖：复制标题+链接到剪贴板或分享到其他App */
    private fun shareThread() {
        // Any exception from getThreadUrl gives an empty URL, and the URL line is then left out of
        // the shared text.
        val plugin = PluginManager.getInstance().getForumAdapter(pluginId)
        val threadUrl = try {
            plugin?.getThreadUrl(tid) ?: ""
        } catch (_: Exception) { "" }
        val shareText = buildString {
            // The activity title, which loadDetail sets to the thread title once it has loaded.
            append("【${title}】")
            append(" - 来源：${plugin?.forumName ?: "论坛广场"}")
            if (threadUrl.isNotEmpty()) append("\n$threadUrl")
        }
        val options = arrayOf("复制帖子内容", "分享到QQ、微信等")
        AlertDialog.Builder(this)
            .setTitle("分享本帖")
            .setItems(options) { _, which ->
                when (which) {
                    0 -> {
                        val clipboard = getSystemService(CLIPBOARD_SERVICE) as android.content.ClipboardManager
                        clipboard.setPrimaryClip(android.content.ClipData.newPlainText("论坛广场", shareText))
                        Toast.makeText(this, "已复制到剪贴板", Toast.LENGTH_SHORT).show()
                        speak("已复制帖子内容", true)
                    }
                    1 -> {
                        try {
                            val shareIntent = Intent(Intent.ACTION_SEND).setType("text/plain")
                                .putExtra(Intent.EXTRA_TEXT, shareText)
                            startActivity(Intent.createChooser(shareIntent, "分享到"))
                        } catch (e: Exception) {
                            Toast.makeText(this, "分享失败：${e.message}", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /** 显示楼层操作菜单 */
    private fun showPostMenu(post: PostItem) {
        // Builds label and action pairs so the chosen dialog index maps straight to its action.
        // Link and audio entries from the post come first, then reply and quote, then author
        // actions, edit, delete, the filter toggle and share.
        val plugin = PluginManager.getInstance().getForumAdapter(pluginId)
        val actions = mutableListOf<Pair<String, () -> Unit>>()

        // 当前内容中的链接、音频，也放在楼层菜单里
        val links = com.renvovik.app.core.util.ContentRenderer.extractLinks(post.content, post.contentFormat)
        for (link in links) {
            if (link.isAudio) {
                val label = if (link.description.isNotEmpty() && link.description != "音频") "播放 ${link.description}" else "播放音频"
                actions.add(label to { AudioPlayer.play(this, link.url, link.description) })
            } else {
                val label = if (link.description.isNotEmpty() && link.description != link.url) "打开链接：${link.description}" else "打开链接"
                actions.add(label to ThreadDetailOpenLinkAction(link, this))
            }
        }
        actions.add("回复" to { replyPost(post) })
        actions.add("引用" to { quotePost(post) })
        // Author-targeted actions appear only on other users' posts that carry an author id.
        if (!post.isOwn && post.authorId.isNotEmpty()) {
            // TA的回帖
            if (plugin?.supportsUserThreads == true) {
                actions.add("查看TA的回帖" to { openUserPosts(post) })
            }
            if (plugin?.supportsUserCenter == true) {
                actions.add("查看TA的信息" to { openUserProfile(post.authorId, post.author) })
            }
            actions.add("屏蔽TA" to { confirmBlockUser(post) })
        }
        if (post.canEdit) {
            actions.add("编辑" to { editPost(post) })
        }
        if (post.canDelete) {
            actions.add("删除" to { deletePost(post) })
        }
        // Only one of the two filter entries appears: clearing when a filter is active, otherwise
        // filtering by this post's author if it has an id.
        if (adapter.filterAuthorId != null) {
            actions.add("显示全部楼层" to { clearAuthorFilter() })
        } else if (post.authorId.isNotEmpty()) {
            actions.add("只看该作者" to { applyAuthorFilter(post) })
        }
        actions.add("分享本帖" to { shareThread() })

        val labels = actions.map { it.first }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle("${floorDisplay(post)} ${post.author}")
            .setItems(labels) { _, index ->
                if (index in actions.indices) actions[index].second()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Replaces the whole list with the first page, minus blocked authors, and records the thread
     * in browsing history. Failures keep the old list and only show and speak the error.
     */
    internal fun loadDetail() {
        lifecycleScope.launch {
            val plugin = PluginManager.getInstance().getForumAdapter(pluginId) ?: return@launch
            currentPage = 1
            val result = plugin.getThreadDetail(tid)
            result.onSuccess { detail ->
                // 记录浏览历史
                HistoryManager.record(pluginId, tid, detail.title, detail.author)
                posts.clear()
                posts.addAll(detail.posts.filterNot { isBlockedPost(it) })
                // The first post is the opening post, so replies loaded are posts.size - 1. For
                // example, replyCount 50 with 21 posts gives 50 > 20, so paging is on. It stays
                // off if the adapter does not support reply pagination.
                hasMoreReplies = plugin.supportsReplyPagination && detail.replyCount > posts.size - 1
                adapter.showLoadMore = hasMoreReplies
                adapter.notifyDataSetChanged()
                this@ThreadDetailActivity.title = detail.title
                speak("${detail.title}，共${detail.replyCount}楼", true)
                // 回帖跳转优先，其次位置恢复
                val pending = pendingAfterReload
                if (pending != null) {
                    pendingAfterReload = null
                    pending()
                } else if (detailPrefs.getBoolean("position_memory", true)) {
                    restoreReadingPosition()
                }
            }
            result.onFailure {
                Toast.makeText(this@ThreadDetailActivity, "加载失败：${it.message}", Toast.LENGTH_SHORT).show()
                speak("加载失败：${it.message}", true)
            }
        }
    }

    private fun loadMoreReplies() {
        // Returns early while a load is running or no more pages exist. The flag is set before
        // launching, so rapid calls start only one fetch.
        if (isLoadingMore || !hasMoreReplies) return
        isLoadingMore = true
        val plugin = PluginManager.getInstance().getForumAdapter(pluginId) ?: run {
            // Reset here because the finally block below is never reached when no forum adapter is
            // found.
            isLoadingMore = false
            return
        }
        lifecycleScope.launch {
            try {
                val nextPage = currentPage + 1
                val result = plugin.loadMoreReplies(tid, nextPage)
                result.onSuccess { newPosts ->
                    if (newPosts.isEmpty()) {
                        hasMoreReplies = false
                        adapter.showLoadMore = false
                        adapter.notifyDataSetChanged()
                    } else {
                        // Drops blocked authors and any pid already in the list, as a page can
                        // overlap with earlier ones.
                        val filteredPosts = newPosts.filterNot { isBlockedPost(it) }
                            .filterNot { newPost -> posts.any { it.pid == newPost.pid } }
                        // A page that is all duplicates ends paging. A page of blocked posts
                        // only adds nothing and paging goes on below.
                        if (newPosts.all { newPost -> posts.any { it.pid == newPost.pid } }) {
                            hasMoreReplies = false
                            adapter.showLoadMore = false
                            adapter.notifyDataSetChanged()
                        } else {
                            posts.addAll(filteredPosts)
                            currentPage = nextPage
                            // Fewer than 20 posts on the page, counted before blocked and
                            // duplicate posts are dropped, is taken as the last page. Example: 20
                            // posts with 3 blocked shows 17, and paging goes on.
                            hasMoreReplies = newPosts.size >= 20
                            adapter.showLoadMore = hasMoreReplies
                            adapter.notifyDataSetChanged()
                        }
                    }
                }
                // hasMoreReplies is left unchanged on failure, so the next qualifying scroll, at
                // least 1500 ms later, retries the same page.
                result.onFailure {
                    Toast.makeText(this@ThreadDetailActivity, "加载更多失败：${it.message}", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                Log.e("ThreadDetail", "加载更多异常", e)
                Toast.makeText(this@ThreadDetailActivity, "加载异常：${e.message}", Toast.LENGTH_SHORT).show()
            } finally {
                isLoadingMore = false
            }
        }
    }

    /**
     * For the opening post (isAuthor), the thread is edited with its current title. Other posts
     * are edited as replies identified by pid.
     */
    private fun editPost(post: PostItem) {
        val intent = Intent(this, PostActivity::class.java).apply {
            putExtra("plugin_id", pluginId)
            putExtra("is_edit", true)
            if (post.isAuthor) {
                putExtra("tid", tid)
                putExtra("is_reply", false)
                putExtra("edit_title", title.toString())
                putExtra("edit_content", post.content)
            } else {
                putExtra("tid", tid)
                putExtra("pid", post.pid)
                putExtra("is_reply", true)
                putExtra("edit_content", post.content)
            }
        }
        startActivity(intent)
    }

    /**
     * Only asks for confirmation; the deletion itself runs in a coroutine through
     * deletePostFromThread with this activity.
     */
    private fun deletePost(post: PostItem) {
        val label = if (post.isAuthor) "确定要删除这篇帖子吗？" else "确定要删除这条回帖吗？"
        AlertDialog.Builder(this)
            .setTitle("确认删除")
            .setMessage(label)
            .setPositiveButton("删除") { _, _ -> lifecycleScope.launch { deletePostFromThread(this@ThreadDetailActivity, post) } }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Kept in the companion because PostAdapter is a nested, non-inner class and can only reach
     * these helpers, not activity members.
     */
    companion object {
        fun floorDisplay(post: PostItem): String {
            return when {
                // The opening post, or floor 0, always gets the owner label. Otherwise a non-empty
                // floorLabel wins, and otherwise a floor of 5 gives "5楼".
                post.isAuthor || post.floor == 0 -> "楼主"
                post.floorLabel.isNotEmpty() -> post.floorLabel
                else -> "${post.floor}楼"
            }
        }

        /**
         * Used only for the one-line simple-mode view. Quoted blocks are removed by format, HTML
         * or BBCode, then lines that start with fixed source notices are removed in either format.
         * A reply of a [quote]…[/quote] block followed by "ok" becomes "ok".
         */
        fun simplifyContent(content: String, format: String): String {
            var text = content
            if (format == "html") {
                text = text.replace(Regex("<blockquote.*?</blockquote>", RegexOption.DOT_MATCHES_ALL), "")
                    .replace(Regex("<div[^>]*class=\"[^\"]*quote[^\"]*\".*?</div>", RegexOption.DOT_MATCHES_ALL), "")
                    .replace(Regex("<p[^>]*>\\s*<a[^>]*>本帖来自[^<]*</a>\\s*</p>"), "")
            } else {
                text = text.replace(Regex("\\[quote].*?\\[/quote]", RegexOption.DOT_MATCHES_ALL), "")
                    .replace(Regex("\\[url=[^\\]]*]本帖来自[^\\[]*\\[/url]"), "")
            }
            // Multiline mode, so each pattern removes from the start of a matching line to its
            // end, not the rest of the text.
            text = text.replace(Regex("(?m)^\\s*本楼来自[：:].*"), "")
                .replace(Regex("(?m)^\\s*本帖来自.*"), "")
                .replace(Regex("(?m)^\\s*-{2,}点明生活伴侣.*"), "")
            return text.trim()
        }
    }

    /**
     * Posts without an author id are never treated as blocked.
     */
    private fun isBlockedPost(post: PostItem): Boolean {
        return post.authorId.isNotEmpty() && BlockManager.isBlocked(pluginId, post.authorId)
    }

    private fun confirmBlockUser(post: PostItem) {
        AlertDialog.Builder(this)
            .setTitle("屏蔽此用户")
            .setMessage("确定屏蔽「${post.author}」吗？屏蔽后该用户在本社区的帖子和回复将不再显示，可在设置-黑名单管理中解除。")
            .setPositiveButton("屏蔽") { _, _ ->
                BlockManager.block(pluginId, post.authorId, post.author)
                // Removes this author's posts already in the list. Later loads drop them through
                // isBlockedPost.
                posts.removeAll(ThreadDetailConfirmBlockUserFilter(post))
                adapter.notifyDataSetChanged()
                val msg = "已屏蔽${post.author}"
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                speak(msg, true)
            }
            .setNegativeButton("取消", null)
            .show()
    }

    // ==================== 媒体/音频/链接 ====================

    private fun showMediaPickerDialog() {
        val options = arrayOf("上传音频", "语音录音", "插入链接")
        AlertDialog.Builder(this)
            .setTitle("添加资源")
            .setItems(options) { _, which ->
                when (which) {
                    0 -> showAudioPickerDialog()
                    // The recording screen returns its URL through voiceRecordLauncher, which
                    // inserts the tag.
                    1 -> voiceRecordLauncher.launch(Intent(this, VoiceRecordActivity::class.java))
                    2 -> showLinkInputDialog()
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun showAudioPickerDialog() {
        val options = arrayOf("选择本地音频文件", "输入音频链接")
        AlertDialog.Builder(this)
            .setTitle("插入音频")
            .setItems(options) { _, which ->
                when (which) {
                    0 -> pickLocalAudio()
                    1 -> showAudioLinkDialog()
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun pickLocalAudio() {
        // From API 33, audio files need READ_MEDIA_AUDIO instead of READ_EXTERNAL_STORAGE.
        val permission = if (android.os.Build.VERSION.SDK_INT >= 33)
            android.Manifest.permission.READ_MEDIA_AUDIO else android.Manifest.permission.READ_EXTERNAL_STORAGE
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, permission)
            != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // Request code 200 links this request to onRequestPermissionsResult, which opens the
            // picker once permission is granted.
            androidx.core.app.ActivityCompat.requestPermissions(this, arrayOf(permission), 200)
        } else audioPickerLauncher.launch("audio/*")
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 200 && grantResults.isNotEmpty() && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)
            audioPickerLauncher.launch("audio/*")
        else { Toast.makeText(this, "需要音频读取权限才能上传本地音频", Toast.LENGTH_SHORT).show(); speak("需要音频读取权限才能上传本地音频", true) }
    }

    private fun uploadAudio(uri: android.net.Uri) {
        // A new helper is made for each upload and given the reply field so it can insert its
        // result there.
        AudioUploadHelper(this, lifecycleScope, pluginId, etReplyContent).uploadAudio(uri)
    }

    // ==================== 音频 ====================

    private fun showAudioLinkDialog() {
        val layout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 16, 32, 16) }
        val etUrl = EditText(this).apply { hint = "请输入音频链接地址"; minHeight = 120 }
        val etName = EditText(this).apply { hint = "请输入音频名称（可选）"; minHeight = 120 }
        layout.addView(etUrl); layout.addView(etName)
        AlertDialog.Builder(this)
            .setTitle("插入音频链接")
            .setView(layout)
            .setPositiveButton("插入") { _, _ ->
                val url = etUrl.text.toString().trim()
                // The name defaults when left blank. The URL is required: an empty one shows a
                // toast and returns from the button handler without inserting.
                val name = etName.text.toString().trim().ifEmpty { "音频" }
                if (url.isEmpty()) { Toast.makeText(this, "链接地址不能为空", Toast.LENGTH_SHORT).show(); return@setPositiveButton }
                val plugin = PluginManager.getInstance().getForumAdapter(pluginId)
                // This fallback tag carries only the URL, with no name part.
                val audioTag = plugin?.formatAudio(url, name) ?: "[audio]${url}[/audio]"
                insertTextAtCursor(audioTag)
            }
            .setNegativeButton("取消", null).show()
    }

    // ==================== 链接 ====================

    private fun showLinkInputDialog() {
        val layout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 16, 32, 16) }
        val etUrl = EditText(this).apply { hint = "请输入链接地址"; minHeight = 120 }
        val etText = EditText(this).apply { hint = "请输入链接显示文字（可选）"; minHeight = 120 }
        layout.addView(etUrl); layout.addView(etText)
        AlertDialog.Builder(this)
            .setTitle("插入链接")
            .setView(layout)
            .setPositiveButton("插入") { _, _ ->
                val url = etUrl.text.toString().trim()
                // The display text defaults to the URL. For example, URL u with empty text gives
                // [url=u]u[/url] when the adapter offers no format.
                val text = etText.text.toString().trim().ifEmpty { url }
                if (url.isEmpty()) { Toast.makeText(this, "链接地址不能为空", Toast.LENGTH_SHORT).show(); return@setPositiveButton }
                val plugin = PluginManager.getInstance().getForumAdapter(pluginId)
                val linkTag = plugin?.formatLink(url, text) ?: "[url=${url}]${text}[/url]"
                insertTextAtCursor(linkTag)
            }
            .setNegativeButton("取消", null).show()
    }

    // ==================== 工具方法 ====================

    private fun insertTextAtCursor(text: String) {
        // A selection can run backwards (start > end), so it is normalised.
        val start = minOf(etReplyContent.selectionStart, etReplyContent.selectionEnd)
        val end = maxOf(etReplyContent.selectionStart, etReplyContent.selectionEnd)
        val cur = etReplyContent.text.toString()
        // Replaces any selected text, then puts the cursor after the insert. Text "abcd" with the
        // cursor at 2 and insert "X" gives "abXcd" with the cursor at 3.
        etReplyContent.setText(cur.substring(0, start) + text + cur.substring(end))
        etReplyContent.setSelection(start + text.length)
        speak("已插入资源标签，请继续编辑", true)
    }

    // ==================== 楼层列表适配器 ====================

    private class PostAdapter(
        private val items: List<PostItem>,
        private val onMenu: (PostItem) -> Unit,
        private val onLoadMore: () -> Unit
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Two row kinds: a post, and a single trailing load-more row.
         */
        companion object {
            private const val TYPE_POST = 0
            private const val TYPE_LOAD_MORE = 1
        }

        /**
         * Set by the activity, which calls notifyDataSetChanged afterwards.
         */
        var showLoadMore = false

        /**
         * Applied at bind time by getVisibleItems, so the shared list itself is never filtered.
         */
        var filterAuthorId: String? = null  // null = show all
        var filterAuthorName: String = ""
        var simpleMode = false

        /**
         * Filters again on every call, so counts and bindings always match the current filter.
         */
        private fun getVisibleItems(): List<PostItem> {
            val filter = filterAuthorId ?: return items
            return items.filter { it.authorId == filter }
        }

        override fun getItemViewType(position: Int): Int {
            // The row at position items.size becomes the load-more row whenever showLoadMore is
            // set.
            return if (showLoadMore && position == items.size) TYPE_LOAD_MORE else TYPE_POST
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == TYPE_LOAD_MORE) {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_load_more, parent, false)
                LoadMoreViewHolder(view)
            } else {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_post, parent, false)
                PostViewHolder(view)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The load-more row needs no binding.
            if (holder is LoadMoreViewHolder) return
            if (holder !is PostViewHolder) return

            val visible = getVisibleItems()
            // Positions past the visible posts are left unbound.
            if (position >= visible.size) return
            val post = visible[position]
            holder.tvFloor.text = floorDisplay(post)
            holder.tvAuthor.text = post.author
            holder.tvTime.text = post.postTime

            val displayContent = if (simpleMode) simplifyContent(post.content, post.contentFormat) else post.content
            ContentRenderer.render(holder.tvContent, displayContent, post.contentFormat, ThreadDetailPostAdapterPlayAudio(holder))
            // Both the line limit and the ellipsis are reset in each branch because holders are
            // recycled between modes.
            if (simpleMode) {
                holder.tvContent.maxLines = 1
                holder.tvContent.ellipsize = TextUtils.TruncateAt.END
            } else {
                holder.tvContent.maxLines = Int.MAX_VALUE
                holder.tvContent.ellipsize = null
            }
            // Uses the rendered text, falling back to the raw content when rendering left it
            // empty.
            val plainContent = holder.tvContent.text?.toString()?.trim()?.ifEmpty { displayContent } ?: displayContent
            // In simple mode the view shows one line, but the screen reader gets the whole
            // simplified text. Common BBCode formatting tags are stripped, then the rest is parsed
            // as HTML for plain text.
            val fullContent = if (simpleMode) {
                val strippedTags = displayContent
                    .replace(Regex("\\[(b|i|u|s|color|size|font|url)[^\\]]*]|\\[/(b|i|u|s|color|size|font|url)]"), "")
                Html.fromHtml(strippedTags, Html.FROM_HTML_MODE_LEGACY).toString().trim()
                    .ifEmpty { displayContent }
            } else plainContent
            // One description per row gives floor, author, content and time in a single
            // announcement; a tap on the row opens the post menu.
            AccessibilityUtils.setDescription(holder.itemView,
                "${floorDisplay(post)}，${post.author}，$fullContent，发布时间${post.postTime}，操作菜单")

            holder.itemView.setOnClickListener { onMenu(post) }
        }

        /**
         * The extra load-more row is counted only when paging is on and no author filter is
         * active.
         */
        override fun getItemCount(): Int = getVisibleItems().size + if (showLoadMore && filterAuthorId == null) 1 else 0

        class PostViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvFloor: TextView = view.findViewById(R.id.tvFloor)
            val tvAuthor: TextView = view.findViewById(R.id.tvPostAuthor)
            val tvTime: TextView = view.findViewById(R.id.tvPostTime)
            val tvContent: TextView = view.findViewById(R.id.tvPostContent)
        }

        class LoadMoreViewHolder(view: View) : RecyclerView.ViewHolder(view)
    }
}
