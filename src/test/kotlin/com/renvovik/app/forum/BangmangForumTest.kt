/*
 * Robolectric tests of the 帮盲社区 plugin through the app's screens, run against BangmangStub at
 * StubServers.bangmang. ForumTest supplies the account, password, default patience and a logout
 * before each test. Lists are read by binding each adapter position into a fresh row view. Counts
 * and texts therefore cover every item the adapter holds, whether or not it is on screen. Success
 * paths end in finishes, which waits for the success toast and 2000 ms more, then requires the
 * screen to be finishing. Results are checked against the stub's posts and replies lists.
 */
package com.renvovik.app.forum

import android.app.Activity
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renvovik.app.R
import com.renvovik.app.core.util.BlockManager
import com.renvovik.app.core.util.HistoryManager
import com.renvovik.app.ui.LoginActivity
import com.renvovik.app.ui.MainActivity
import com.renvovik.app.ui.PostActivity
import com.renvovik.app.ui.ThreadDetailActivity
import com.renvovik.app.ui.ThreadListActivity
import com.renvovik.app.ui.UserProfileActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.BangmangStub
import stubs.StubServers

/** 帮盲社区 (BangmangPlugin) through the app's screens against stubs/BangmangStub. */
class BangmangForumTest : ForumTest("plugin_bangmang", "13800000001", "secret1") {
    /**
     * A getter, so each access reads StubServers.bangmang afresh.
     */
    private val stub get() = StubServers.bangmang

    private fun Activity.text(res: Int, value: String) = findViewById<EditText>(res).setText(value)
    private fun Activity.click(res: Int) = findViewById<View>(res).performClick()

    private fun Activity.list(res: Int): RecyclerView = findViewById(res)
    private fun Activity.count(res: Int) = list(res).count()

    /** Row [i] bound by the screen's own adapter, with its click listeners. */
    @Suppress("UNCHECKED_CAST")
    private fun RecyclerView.row(i: Int): View = (adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>).let { ad ->
        ad.createViewHolder(this, ad.getItemViewType(i)).also { ad.bindViewHolder(it, i) }.itemView
    }
    /**
     * Binds every position in turn. Rows without the view asked for, such as the load-more row,
     * yield null and are dropped by mapNotNull.
     */
    private fun Activity.texts(rv: Int, res: Int) = (0 until count(rv)).mapNotNull { list(rv).row(it).findViewById<TextView>(res)?.text?.toString() }
    private fun ThreadListActivity.titles() = texts(R.id.recyclerThreads, R.id.tvThreadTitle)
    /**
     * Uses waitUntil with its default timeout, not this class's await.
     */
    private fun ThreadListActivity.loaded(n: Int) = waitUntil("$n threads") { count(R.id.recyclerThreads) == n }

    /**
     * Clicks a freshly bound copy of row i, whose listeners come from the adapter; the click opens
     * the post menu.
     */
    private fun ThreadDetailActivity.menu(i: Int) = list(R.id.recyclerPosts).row(i).performClick()

    /** Does [act] on [a] (submits it) and waits for its success [toast] and the delayed close that follows. */
    private fun finishes(a: Activity, toast: String, act: () -> Unit = { a.click(R.id.btnSubmit) }) {
        // Clearing toasts first stops a toast from an earlier step from satisfying the wait.
        ShadowToast.reset()
        act()
        waitUntil(toast) { toast() == toast }
        // The screen closes only after a delay following the toast; 2000 ms covers it.
        later(2000)
        assertTrue(a.isFinishing)
    }

    @Test
    fun longPressMenuLogsOutAndAsksLoginForUserCenter() {
        // Logged in before the screen opens, so the first menu lists 退出登录.
        agreed()
        login()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val rv = main.list(R.id.recyclerForums)
        val row = (0 until main.count(R.id.recyclerForums)).map { rv.row(it) }.first { it.findViewById<TextView>(R.id.tvForumName).text == "帮盲社区" }
        row.performLongClick()
        // shown waits past the other dialogs the main screen may show on start, for the one
        // listing 进入社区.
        assertEquals(listOf("进入社区", "个人中心", "退出登录"), items(shown { "进入社区" in items(it) }))
        // Logging out needs a second confirmation, 退出.
        pick("退出登录"); confirm("退出")
        waitUntil("logged out") { toast() == "已退出帮盲社区" }
        assertFalse(runBlocking { plugin.isLogin() })
        row.performLongClick()
        // The same row's menu now offers 登录 instead.
        shown { "登录" in items(it) }
        pick("个人中心")
        assertEquals("请先登录帮盲社区", toast())
        // Drains every intent started by the main screen, so the check holds wherever
        // LoginActivity falls in that queue.
        val started = generateSequence { shadowOf(main).nextStartedActivity }.map { it.component?.className }.toList()
        assertTrue(started.contains(LoginActivity::class.java.name))
    }

    @Test
    fun passwordLoginLogsInAndClosesAndTheRegisterLinkOpensTheSite() {
        val a = open<LoginActivity>()
        val reg = a.findViewById<TextView>(R.id.tvRegister)
        (reg.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java).single().onClick(reg) }
        assertEquals("http://bbs.abm365.cn/", shadowOf(a).nextStartedActivity.data.toString())
        a.text(R.id.etAccount, "13800000001"); a.text(R.id.etPassword, "secret1")
        finishes(a, "登录成功") { a.click(R.id.btnLogin) }
        assertEquals("1", plugin.getCurrentUid())
        assertEquals(0, stub.plainRequests) // password and token go over HTTPS only
    }

    @Test
    fun loginRefusesAnEmptyAccountAndAWrongPassword() {
        val a = open<LoginActivity>()
        a.click(R.id.btnLogin)
        // This forum asks for a phone number, so the empty-field prompt is 请输入手机号.
        assertEquals("请输入手机号", toast())
        a.text(R.id.etAccount, "13800000001"); a.text(R.id.etPassword, "wrong"); a.click(R.id.btnLogin)
        waitUntil("failure") { toast()?.startsWith("登录失败") == true }
        assertEquals("登录失败：用户名或密码错误", toast())
        // A wrong password leaves the screen open and the plugin logged out.
        assertFalse(a.isFinishing || runBlocking { plugin.isLogin() })
    }

    @Test
    fun threadListShowsForumTabsPagesOnScrollAndSwitchesTabs() {
        val a = open<ThreadListActivity>()
        a.loaded(20)
        val tabs = a.findViewById<LinearLayout>(R.id.forumTabs)
        // Four tabs, with 最新帖子 first.
        assertEquals(listOf("最新帖子", "综合交流", "软件分享", "站务公告"), (0 until tabs.childCount).map { (tabs.getChildAt(it) as Button).text.toString() })
        // scrollToEnd lays the list out 480 by 800 and scrolls by a million pixels. That reaches
        // the end and adds the next page: 20 + 7 = 27.
        a.list(R.id.recyclerThreads).scrollToEnd(480)
        a.loaded(27)
        tabs.getChildAt(1).performClick()
        a.loaded(20)
        // The second tab reloads to 20 rows, its pinned rule first with the 置顶 prefix.
        assertEquals("置顶 置顶：社区守则", a.titles()[0])
    }

    @Test
    fun refreshWithinThreeSecondsIsRefused() {
        val a = open<ThreadListActivity>()
        a.loaded(20)
        val listener = refresher(a)
        // Added straight into the stub with id 500. The list is newest first by id, so this post
        // heads the refreshed list.
        stub.posts += BangmangStub.Post(500, 3, 1, "新公告", "", "")
        listener.onRefresh()
        waitUntil("refreshed") { a.titles().firstOrNull() == "新公告" }
        // The second pull comes right after the first, inside the three-second cooldown, and is
        // refused.
        listener.onRefresh()
        assertEquals("操作太频繁，请稍后再试", toast())
    }

    @Test
    fun threadsOfBlockedAuthorsAreHidden() {
        BlockManager.block(id, "2", "小红")
        val a = listScreen()
        // The expected list is the stub's 20 newest posts by id, minus those of user 2. Blocking
        // thins the loaded page; nothing is fetched to refill it.
        assertEquals(stub.posts.sortedByDescending { it.id }.take(20).filter { it.userId != 2 }.map { it.title }, a.titles())
    }

    @Test
    fun searchListsMatchingTitlesAndRefusesAnEmptyKeyword() {
        val a = open<ThreadListActivity>()
        a.loaded(20)
        a.click(R.id.btnSearch)
        assertEquals("请输入搜索关键词", toast())
        a.text(R.id.etSearch, "软件"); a.click(R.id.btnSearch)
        a.loaded(1)
        // 软件 matches only one title.
        assertEquals(listOf("读屏软件推荐"), a.titles())
    }

    @Test
    fun detailShowsFloorsRecordsTheVisitAndPagesRepliesUntilTheLast() {
        val a = detail("1")
        assertEquals(22, a.count(R.id.recyclerPosts)) // opening post, 20 replies, the load-more row
        assertEquals(listOf("楼主", "1楼"), a.texts(R.id.recyclerPosts, R.id.tvFloor).take(2))
        assertEquals("请友善发言。", a.texts(R.id.recyclerPosts, R.id.tvPostContent)[0])
        // The history keeps the server's title, not the "帖" that detail() passes in, and is found
        // by this plugin's id.
        assertEquals("1" to "置顶：社区守则", HistoryManager.getAll().first { it.pluginId == id }.let { it.tid to it.title })
        a.list(R.id.recyclerPosts).scrollToEnd(480)
        waitUntil("page 2") { a.count(R.id.recyclerPosts) == 26 } // the last page: no load-more row
        assertTrue(a.texts(R.id.recyclerPosts, R.id.tvPostContent).single { it.startsWith("回复 23") }.contains("语音"))
        // Setting isChecked directly also stores the choice, as the click does in the 爱盲 test.
        a.findViewById<Switch>(R.id.switchSimpleMode).isChecked = true
        assertTrue(a.getSharedPreferences("thread_detail_prefs", 0).getBoolean("simple_mode", false))
    }

    @Test
    fun postMenuOffersEditAndDeleteOnOwnPostsAndBlocksOtherAuthors() {
        login()
        val a = detail("1")
        // Row 0 is user 2's opening post, so 屏蔽TA is offered and 编辑 is not.
        a.menu(0)
        assertTrue(items().containsAll(listOf("回复", "引用", "查看TA的信息", "屏蔽TA", "只看该作者", "分享本帖")))
        assertFalse(items().contains("编辑"))
        pick("屏蔽TA"); confirm("屏蔽")
        assertTrue(BlockManager.isBlocked(id, "2"))
        // After the block, only 小明's posts remain. Row 0 is then the tester's own post, which
        // offers 编辑 and drops 屏蔽TA.
        assertTrue(a.texts(R.id.recyclerPosts, R.id.tvPostAuthor).all { it == "小明" })
        a.menu(0)
        assertTrue(items().contains("编辑"))
        assertFalse(items().contains("屏蔽TA"))
    }

    @Test
    fun directReplyIsSentFromTheBottomBarAndHiddenWhenLoggedOut() {
        val out = detail("26")
        // Thread 26 is checked first logged out, with the reply bar hidden, then on a new screen
        // after login.
        waitUntil("bar hidden") { out.findViewById<View>(R.id.bottomReplyBar).visibility == View.GONE }
        login()
        val a = detail("26")
        waitUntil("bar shown") { a.findViewById<View>(R.id.bottomReplyBar).visibility == View.VISIBLE }
        a.text(R.id.etReplyContent, "直接回复"); a.click(R.id.btnSendReply)
        // The list reaches two rows once the reply is listed, and the stub holds exactly one reply
        // to post 26.
        waitUntil("reply listed") { a.count(R.id.recyclerPosts) == 2 }
        assertTrue(stub.replies.single { it.postId == 26 }.body.startsWith("直接回复"))
    }

    @Test
    fun newThreadAsksLoginFirstThenChecksTheTitleAndPostsWithTheTail() {
        val list = open<ThreadListActivity>()
        list.click(R.id.fabPost)
        // Logged out, the new-thread button starts LoginActivity.
        waitUntil("login asked") { shadowOf(list).peekNextStartedActivity()?.component?.className == LoginActivity::class.java.name }
        login()
        val a = open<PostActivity>("fid" to "2", "is_reply" to false)
        // fid "2" preselects 软件分享; the new post's sectionId is 2.
        waitUntil("forums") { a.findViewById<Button>(R.id.btnSelectForum).text == "板块：软件分享" }
        // Content is filled but the title is empty, and the title is still refused first.
        a.text(R.id.etContent, "正文"); a.click(R.id.btnSubmit)
        assertEquals("请输入标题", toast())
        a.text(R.id.etTitle, "新主题")
        finishes(a, "发帖成功")
        val p = stub.posts.single { it.title == "新主题" }
        assertEquals(2, p.sectionId)
        assertTrue(p.body.startsWith("正文") && p.body.contains("本帖来自论坛广场APP"))
    }

    @Test
    fun replyAndEditOfThreadAndReplyGoThroughPostActivity() {
        login()
        // Submitted as prefilled, so the stored reply starts with the quote line.
        val r = open<PostActivity>("tid" to "26", "is_reply" to true, "quote_text" to "引用 楼主 @小明：\n")
        finishes(r, "回复成功")
        val reply = stub.replies.single { it.postId == 26 }
        assertTrue(reply.body.startsWith("引用 楼主 @小明："))
        val et = open<PostActivity>("tid" to "26", "is_edit" to true, "edit_title" to "读屏软件推荐", "edit_content" to "改过的正文")
        et.text(R.id.etTitle, "读屏软件推荐（更新）")
        finishes(et, "修改成功")
        assertEquals("读屏软件推荐（更新）", stub.posts.single { it.id == 26 }.title)
        // reply is the object fetched before the edit, and its body is read again afterwards. The
        // check relies on the stub changing that object in place.
        val ep = open<PostActivity>("tid" to "26", "pid" to reply.id, "is_edit" to true, "is_reply" to true, "edit_content" to "改过的回复")
        finishes(ep, "修改成功")
        // startsWith allows a tail after the edited text.
        assertTrue(reply.body.startsWith("改过的回复"))
    }

    @Test
    fun ownThreadIsDeletedFromThePostMenu() {
        login()
        val a = detail("26")
        a.menu(0)
        pick("删除")
        // Here the act is the confirmation. The screen closes after 删除成功, and post 26 is gone from
        // the stub.
        finishes(a, "删除成功") { confirm("删除") }
        assertTrue(stub.posts.none { it.id == 26 })
    }

    @Test
    fun userCenterShowsOwnProfileAndOtherUsersProfiles() {
        login()
        val me = open<UserProfileActivity>()
        waitUntil("own profile") { me.findViewById<TextView>(R.id.tvUsername).text == "小明" }
        assertEquals("个人中心", me.title)
        // Five per post by user 1 plus one per reply. For example, 3 posts and 4 replies would
        // give 19.
        val credits = stub.posts.count { it.userId == 1 } * 5 + stub.replies.count { it.userId == 1 }
        assertEquals("积分\n$credits", me.findViewById<TextView>(R.id.tvCredits).text.toString())
        val other = open<UserProfileActivity>("uid" to "2")
        waitUntil("other profile") { other.findViewById<TextView>(R.id.tvUsername).text == "小红" }
        // Another user's uid gives the title 用户资料, where the own profile shows 个人中心.
        assertEquals("用户资料", other.title)
    }
}
