package com.renvovik.app.forum

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.View.MeasureSpec
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.mineto.forum.plugin.base.PluginManager
import com.renvovik.app.AppTest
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
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.BangmangStub
import stubs.StubServers
import java.time.Duration

/** 帮盲社区 (BangmangPlugin) through the app's screens against stubs/BangmangStub. */
class BangmangForumTest : AppTest() {
    private val id = "plugin_bangmang"
    private val plugin get() = PluginManager.getInstance().getForumAdapter(id)!!
    private val stub get() = StubServers.bangmang

    @Before
    fun loggedOut() = runBlocking { plugin.logout() }

    private fun login() = runBlocking { plugin.login("13800000001", "secret1").getOrThrow() }

    private fun <T : Activity> start(cls: Class<T>, vararg extras: Pair<String, Any>): T {
        val intent = Intent(RuntimeEnvironment.getApplication(), cls).putExtra("plugin_id", id)
        for ((k, v) in extras) if (v is Boolean) intent.putExtra(k, v) else intent.putExtra(k, v.toString())
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    private fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()
    /** Showing dialogs, newest first (the app's background checks may show their own ones too). */
    private fun shown() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().filter { it.isShowing }.asReversed()
    private fun AlertDialog.labels() = runCatching { shadowOf(this).items.map { it.toString() } }.getOrNull()
    private fun items() = shown().firstNotNullOfOrNull { it.labels() } ?: emptyList()
    private fun pick(label: String) = shown().first { it.labels()?.contains(label) == true }.let { shadowOf(it).clickOnItem(it.labels()!!.indexOf(label)) }
    private fun confirm(label: String) {
        shown().first { it.getButton(DialogInterface.BUTTON_POSITIVE)?.text == label }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
    private fun Activity.text(res: Int, value: String) = findViewById<EditText>(res).setText(value)
    private fun Activity.click(res: Int) = findViewById<View>(res).performClick()

    private fun Activity.list(res: Int): RecyclerView = findViewById(res)
    private fun Activity.count(res: Int) = list(res).adapter!!.itemCount

    /** Lays the list out and scrolls it to its end, as a user's fling does. */
    private fun RecyclerView.scrollToEnd() {
        measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY))
        layout(0, 0, 480, 800)
        scrollBy(0, 1_000_000)
    }

    /** Row [i] bound by the screen's own adapter, with its click listeners. */
    @Suppress("UNCHECKED_CAST")
    private fun RecyclerView.row(i: Int): View = (adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>).let { ad ->
        ad.createViewHolder(this, ad.getItemViewType(i)).also { ad.bindViewHolder(it, i) }.itemView
    }
    private fun Activity.texts(rv: Int, res: Int) = (0 until count(rv)).mapNotNull { list(rv).row(it).findViewById<TextView>(res)?.text?.toString() }
    private fun ThreadListActivity.titles() = texts(R.id.recyclerThreads, R.id.tvThreadTitle)
    private fun ThreadListActivity.loaded(n: Int) = waitUntil("$n threads") { count(R.id.recyclerThreads) == n }

    private fun detail(tid: String): ThreadDetailActivity =
        start(ThreadDetailActivity::class.java, "tid" to tid).also { a -> waitUntil("posts") { a.count(R.id.recyclerPosts) > 0 } }
    private fun ThreadDetailActivity.menu(i: Int) = list(R.id.recyclerPosts).row(i).performClick()

    /** Does [act] on [a] (submits it) and waits for its success [toast] and the delayed close that follows. */
    private fun finishes(a: Activity, toast: String, act: () -> Unit = { a.click(R.id.btnSubmit) }) {
        ShadowToast.reset()
        act()
        waitUntil(toast) { toast() == toast }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(a.isFinishing)
    }

    @Test
    fun longPressMenuLogsOutAndAsksLoginForUserCenter() {
        RuntimeEnvironment.getApplication().getSharedPreferences("app_prefs", 0)
            .edit().putBoolean("agreement_accepted", true).commit()
        login()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val rv = main.list(R.id.recyclerForums)
        val row = (0 until main.count(R.id.recyclerForums)).map { rv.row(it) }.first { it.findViewById<TextView>(R.id.tvForumName).text == "帮盲社区" }
        row.performLongClick()
        waitUntil("menu") { items().contains("进入社区") }
        assertEquals(listOf("进入社区", "个人中心", "退出登录"), items())
        pick("退出登录"); confirm("退出")
        waitUntil("logged out") { toast() == "已退出帮盲社区" }
        assertFalse(runBlocking { plugin.isLogin() })
        row.performLongClick()
        waitUntil("menu again") { items().contains("登录") }
        pick("个人中心")
        assertEquals("请先登录帮盲社区", toast())
        val started = generateSequence { shadowOf(main).nextStartedActivity }.map { it.component?.className }.toList()
        assertTrue(started.contains(LoginActivity::class.java.name))
    }

    @Test
    fun passwordLoginLogsInAndClosesAndTheRegisterLinkOpensTheSite() {
        val a = start(LoginActivity::class.java)
        val reg = a.findViewById<TextView>(R.id.tvRegister)
        (reg.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java).single().onClick(reg) }
        assertEquals("http://bbs.abm365.cn/", shadowOf(a).nextStartedActivity.data.toString())
        a.text(R.id.etAccount, "13800000001"); a.text(R.id.etPassword, "secret1")
        finishes(a, "登录成功") { a.click(R.id.btnLogin) }
        assertEquals("1", plugin.getCurrentUid())
    }

    @Test
    fun loginRefusesAnEmptyAccountAndAWrongPassword() {
        val a = start(LoginActivity::class.java)
        a.click(R.id.btnLogin)
        assertEquals("请输入手机号", toast())
        a.text(R.id.etAccount, "13800000001"); a.text(R.id.etPassword, "wrong"); a.click(R.id.btnLogin)
        waitUntil("failure") { toast()?.startsWith("登录失败") == true }
        assertEquals("登录失败：用户名或密码错误", toast())
        assertFalse(a.isFinishing || runBlocking { plugin.isLogin() })
    }

    @Test
    fun threadListShowsForumTabsPagesOnScrollAndSwitchesTabs() {
        val a = start(ThreadListActivity::class.java)
        a.loaded(20)
        val tabs = a.findViewById<LinearLayout>(R.id.forumTabs)
        assertEquals(listOf("最新帖子", "综合交流", "软件分享", "站务公告"), (0 until tabs.childCount).map { (tabs.getChildAt(it) as Button).text.toString() })
        a.list(R.id.recyclerThreads).scrollToEnd()
        a.loaded(27)
        tabs.getChildAt(1).performClick()
        a.loaded(20)
        assertEquals("置顶 置顶：社区守则", a.titles()[0])
    }

    @Test
    fun refreshWithinThreeSecondsIsRefused() {
        val a = start(ThreadListActivity::class.java)
        a.loaded(20)
        val swipe = a.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener
        stub.posts += BangmangStub.Post(500, 3, 1, "新公告", "", "")
        listener.onRefresh()
        waitUntil("refreshed") { a.titles().firstOrNull() == "新公告" }
        listener.onRefresh()
        assertEquals("操作太频繁，请稍后再试", toast())
    }

    @Test
    fun threadsOfBlockedAuthorsAreHidden() {
        BlockManager.block(id, "2", "小红")
        val a = start(ThreadListActivity::class.java)
        waitUntil("threads") { a.count(R.id.recyclerThreads) > 0 }
        assertEquals(stub.posts.sortedByDescending { it.id }.take(20).filter { it.userId != 2 }.map { it.title }, a.titles())
    }

    @Test
    fun searchListsMatchingTitlesAndRefusesAnEmptyKeyword() {
        val a = start(ThreadListActivity::class.java)
        a.loaded(20)
        a.click(R.id.btnSearch)
        assertEquals("请输入搜索关键词", toast())
        a.text(R.id.etSearch, "软件"); a.click(R.id.btnSearch)
        a.loaded(1)
        assertEquals(listOf("读屏软件推荐"), a.titles())
    }

    @Test
    fun detailShowsFloorsRecordsTheVisitAndPagesRepliesUntilTheLast() {
        val a = detail("1")
        assertEquals(22, a.count(R.id.recyclerPosts)) // opening post, 20 replies, the load-more row
        assertEquals(listOf("楼主", "1楼"), a.texts(R.id.recyclerPosts, R.id.tvFloor).take(2))
        assertEquals("请友善发言。", a.texts(R.id.recyclerPosts, R.id.tvPostContent)[0])
        assertEquals("1" to "置顶：社区守则", HistoryManager.getAll().first { it.pluginId == id }.let { it.tid to it.title })
        a.list(R.id.recyclerPosts).scrollToEnd()
        waitUntil("page 2") { a.count(R.id.recyclerPosts) == 26 } // the last page: no load-more row
        a.findViewById<Switch>(R.id.switchSimpleMode).isChecked = true
        assertTrue(a.getSharedPreferences("thread_detail_prefs", 0).getBoolean("simple_mode", false))
    }

    @Test
    fun postMenuOffersEditAndDeleteOnOwnPostsAndBlocksOtherAuthors() {
        login()
        val a = detail("1")
        a.menu(0)
        assertTrue(items().containsAll(listOf("回复", "引用", "查看TA的信息", "屏蔽TA", "只看该作者", "分享本帖")))
        assertFalse(items().contains("编辑"))
        pick("屏蔽TA"); confirm("屏蔽")
        assertTrue(BlockManager.isBlocked(id, "2"))
        assertTrue(a.texts(R.id.recyclerPosts, R.id.tvPostAuthor).all { it == "小明" })
        a.menu(0)
        assertTrue(items().contains("编辑"))
        assertFalse(items().contains("屏蔽TA"))
    }

    @Test
    fun directReplyIsSentFromTheBottomBarAndHiddenWhenLoggedOut() {
        val out = detail("26")
        waitUntil("bar hidden") { out.findViewById<View>(R.id.bottomReplyBar).visibility == View.GONE }
        login()
        val a = detail("26")
        waitUntil("bar shown") { a.findViewById<View>(R.id.bottomReplyBar).visibility == View.VISIBLE }
        a.text(R.id.etReplyContent, "直接回复"); a.click(R.id.btnSendReply)
        waitUntil("reply listed") { a.count(R.id.recyclerPosts) == 2 }
        assertTrue(stub.replies.single { it.postId == 26 }.body.startsWith("直接回复"))
    }

    @Test
    fun newThreadAsksLoginFirstThenChecksTheTitleAndPostsWithTheTail() {
        val list = start(ThreadListActivity::class.java)
        list.click(R.id.fabPost)
        waitUntil("login asked") { shadowOf(list).peekNextStartedActivity()?.component?.className == LoginActivity::class.java.name }
        login()
        val a = start(PostActivity::class.java, "fid" to "2", "is_reply" to false)
        waitUntil("forums") { a.findViewById<Button>(R.id.btnSelectForum).text == "板块：软件分享" }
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
        val r = start(PostActivity::class.java, "tid" to "26", "is_reply" to true, "quote_text" to "引用 楼主 @小明：\n")
        finishes(r, "回复成功")
        val reply = stub.replies.single { it.postId == 26 }
        assertTrue(reply.body.startsWith("引用 楼主 @小明："))
        val et = start(PostActivity::class.java, "tid" to "26", "is_edit" to true, "edit_title" to "读屏软件推荐", "edit_content" to "改过的正文")
        et.text(R.id.etTitle, "读屏软件推荐（更新）")
        finishes(et, "修改成功")
        assertEquals("读屏软件推荐（更新）", stub.posts.single { it.id == 26 }.title)
        val ep = start(PostActivity::class.java, "tid" to "26", "pid" to reply.id, "is_edit" to true, "is_reply" to true, "edit_content" to "改过的回复")
        finishes(ep, "修改成功")
        assertTrue(reply.body.startsWith("改过的回复"))
    }

    @Test
    fun ownThreadIsDeletedFromThePostMenu() {
        login()
        val a = detail("26")
        a.menu(0)
        pick("删除")
        finishes(a, "删除成功") { confirm("删除") }
        assertTrue(stub.posts.none { it.id == 26 })
    }

    @Test
    fun userCenterShowsOwnProfileAndOtherUsersProfiles() {
        login()
        val me = start(UserProfileActivity::class.java)
        waitUntil("own profile") { me.findViewById<TextView>(R.id.tvUsername).text == "小明" }
        assertEquals("个人中心", me.title)
        val credits = stub.posts.count { it.userId == 1 } * 5 + stub.replies.count { it.userId == 1 }
        assertEquals("积分\n$credits", me.findViewById<TextView>(R.id.tvCredits).text.toString())
        val other = start(UserProfileActivity::class.java, "uid" to "2")
        waitUntil("other profile") { other.findViewById<TextView>(R.id.tvUsername).text == "小红" }
        assertEquals("用户资料", other.title)
    }
}
