/*
 * Runs the same kinds of forum jobs against the Zhengdu stub, where browsing needs a login, so
 * nearly every test calls login() first. A thread is read from the stub by its tid under the
 * stub's lock. Screens started by other screens are picked up with next(), which takes the started
 * intent and builds the target activity from it. Several tests read private fields of the list
 * screens (isLoading, currentPage, or a list field) through reflection, in order to check how
 * paging and refreshing overlap. Waits poll for a condition, and a short sleep followed by
 * later(0) gives a late page load time to arrive before the final assertion.
 */
package com.renvovik.app.forum

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mineto.forum.plugin.base.model.ThreadItem
import com.mineto.forum.plugin.base.model.UserProfile
import com.renvovik.app.R
import com.renvovik.app.core.util.BlockManager
import com.renvovik.app.core.util.HistoryManager
import com.renvovik.app.ui.LoginActivity
import com.renvovik.app.ui.MainActivity
import com.renvovik.app.ui.PostActivity
import com.renvovik.app.ui.ThreadDetailActivity
import com.renvovik.app.ui.ThreadListActivity
import com.renvovik.app.ui.UserListActivity
import com.renvovik.app.ui.UserProfileActivity
import com.renvovik.app.ui.UserThreadListActivity
import kotlinx.coroutines.runBlocking
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.StubServers

/** 争渡论坛 (ZhengduPlugin) against stubs/ZhengduStub: the forum jobs J03–J13 and the rules they rest on. */
class ZhengduForumTest : ForumTest("plugin_zhengdu", "tester@zd.hk", "zd123456") {
    /**
     * A getter, so every use reads StubServers.zhengdu afresh.
     */
    private val stub get() = StubServers.zhengdu

    /** The plugins load fresh for each test (AppTest), so this forum's tests start logged out without a logout. */
    override fun loggedOut() {}

    /** Starts the screen that [from] asked for, with the intent it built. */
    private fun <T : Activity> next(from: Activity, cls: Class<T>): T {
        // peek does not consume the intent, so it is safe to poll; nextStartedActivity then takes
        // it off the queue, so the next call to next() sees the following start.
        waitUntil("start") { shadowOf(from).peekNextStartedActivity() != null }
        val intent = shadowOf(from).nextStartedActivity
        // Checking the target class first makes a start of the wrong screen fail here, rather than
        // when a view lookup finds nothing.
        assertEquals(cls.name, intent.component!!.className)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun author(row: View) = row.findViewById<TextView>(R.id.tvPostAuthor).text.toString()
    /**
     * first throws if the stub holds no thread with that tid.
     */
    private fun thread(tid: Int) = synchronized(stub) { stub.threads.first { it.tid == tid } }

    // J03
    @Test fun forumMenuLogsInOutAndOpensUserCenter() = forumMenuLogsInOutAndOpensUserCenter("争渡论坛")

    // J04
    @Test fun passwordLoginLogsInAndClosesAndTheRegisterLinkOpensTheSite() = passwordLoginLogsInAndClosesAndTheRegisterLinkOpensTheSite("https://www.zd.hk/")

    @Test fun loginRefusesAnEmptyFieldAndAWrongPassword() {
        loginRefusesAnEmptyFieldAndAWrongPassword("请输入邮箱或用户名", "登录失败：密码错误")
        assertEquals("", plugin.getCurrentUid())
    }

    // J05
    @Test fun threadListShowsTabsFirstForumPagesUntilTheEndAndSwitchesTabs() {
        // The list needs a login on this forum, because a logged-out list redirects to the login
        // screen.
        login()
        val a = listScreen()
        val tabs = a.findViewById<LinearLayout>(R.id.forumTabs)
        assertEquals(listOf("最新回复", "最新发表", "最多浏览", "最多回帖", "精华帖", "争渡茶馆", "软件交流", "站务公告"),
            (0 until tabs.childCount).map { (tabs.getChildAt(it) as Button).text })
        assertEquals(20, threadList(a).count())
        assertEquals(listOf("精华 读屏软件使用心得", "我的第一帖", "茶馆话题21"), titles(a).take(3))
        threadList(a).scrollToPosition(19); threadList(a).rows()
        // Page 2 adds only 4 rows to the first 20, so this forum's first tab holds 24 threads.
        waitUntil("page 2") { threadList(a).count() == 24 }
        threadList(a).scrollToPosition(23); threadList(a).rows()
        // The end of page 2 asks for page 3 (the layout after page 2 may already have asked); past the end the pages come back empty and add nothing.
        val loading = ThreadListActivity::class.java.getDeclaredField("isLoading").apply { isAccessible = true }
        val page = ThreadListActivity::class.java.getDeclaredField("currentPage").apply { isAccessible = true }
        waitUntil("page 3") { page.getInt(a) >= 3 && !loading.getBoolean(a) }
        // With 24 distinct titles and no more, the page-3 request added neither new nor repeated
        // rows.
        assertEquals(24, titles(a).toSet().size)
        waitUntil("idle") { !loading.getBoolean(a) }
        // Child 7 is "站务公告", which holds only the pinned announcement.
        tabs.getChildAt(7).performClick()
        waitUntil("tab") { threadList(a).count() == 1 }
        assertEquals(listOf("置顶 论坛公告：欢迎来到争渡"), titles(a))
    }

    @Test fun aTabTappedWhileTheNextPageLoadsShowsThatForum() {
        login()
        val a = listScreen()
        threadList(a).scrollToPosition(19); threadList(a).rows()
        // The tab is tapped while the request for page 2 of the first tab is still pending.
        a.findViewById<LinearLayout>(R.id.forumTabs).getChildAt(7).performClick()
        waitUntil("tab") { titles(a) == listOf("置顶 论坛公告：欢迎来到争渡") }
        // The sleep and later(0) give the late page 2 time to arrive. The assertion then shows it
        // was not appended to the new tab's list.
        Thread.sleep(300); later(0)
        assertEquals(listOf("置顶 论坛公告：欢迎来到争渡"), titles(a))
    }

    @Test fun aLoggedOutUserIsSentToLoginAndComingBackStillLoggedOutCloses() {
        // No login here, so the list screen refuses to browse: it toasts and starts LoginActivity.
        val c = Robolectric.buildActivity(ThreadListActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), ThreadListActivity::class.java).putExtra("plugin_id", id)).setup()
        waitUntil("redirect") { shadowOf(c.get()).peekNextStartedActivity() != null }
        assertEquals(LoginActivity::class.java.name, shadowOf(c.get()).nextStartedActivity.component!!.className)
        assertEquals("该社区需要登录后浏览", toast())
        // Resuming after the login screen while still logged out makes the list screen finish.
        c.pause().resume()
        waitUntil("closed") { c.get().isFinishing }
    }

    @Test fun anAuthThatExpiresMidSessionSendsTheUserToLogin() {
        login()
        val a = listScreen()
        // The same account logs in on another device; the server ends this session.
        OkHttpClient().newCall(Request.Builder().url("https://www.zd.hk/user-login.htm")
            .post(FormBody.Builder().add("email", "tester@zd.hk").add("password", "zd123456").build()).build()).execute().close()
        // The refresh is started directly on the refresher, without any swipe.
        refresher(a).onRefresh()
        waitUntil("failure") { toast()?.startsWith("加载失败") == true }
        assertEquals("加载失败：请先登录", toast())
        assertEquals(LoginActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test fun pullToRefreshReloadsThenWaitsOutItsCooldown() {
        login()
        val a = listScreen()
        // A reply to thread 2 is the change the refresh must show; the predicate expects "茶馆话题1"
        // at the top once the list has reloaded.
        runBlocking { plugin.replyThread("2", "顶", null).getOrThrow() }
        pullToRefreshReloadsThenWaitsOutItsCooldown(a) { titles(a).first() == "茶馆话题1" }
    }

    @Test fun threadsAndPostsOfBlockedAuthorsAreHidden() {
        login()
        BlockManager.block(id, "2", "老读者")
        val a = listScreen()
        // With uid "2" blocked, the "精华 读屏软件使用心得" thread that led the list is gone, and "我的第一帖"
        // moves up to first.
        assertEquals("我的第一帖", titles(a).first())
        assertTrue(titles(a).none { it.contains("读屏") || it == "茶馆话题21" })
        assertTrue(posts(detail(24)).none { author(it) == "老读者" })
    }

    // J06
    @Test fun searchListsMatchingTitlesAndRefusesAnEmptyKeyword() {
        login()
        val a = listScreen()
        a.findViewById<Button>(R.id.btnSearch).performClick()
        assertEquals("请输入搜索关键词", toast())
        a.findViewById<EditText>(R.id.etSearch).setText("话题1")
        a.findViewById<Button>(R.id.btnSearch).performClick()
        waitUntil("results") { threadList(a).count() == 11 }
        assertTrue(titles(a).all { it.contains("话题1") })
        assertEquals("搜索：话题1", a.title)
    }

    // J07
    @Test fun threadDetailShowsFloorsRendersContentPagesOnScrollAndRecordsTheVisit() {
        login()
        val a = detail(24)
        // The detail shows 20 posts per page, starting with 楼主.
        assertEquals(listOf("楼主", "1楼", "2楼"), posts(a).take(3).map(::floor))
        assertEquals(20, posts(a).size)
        val first = posts(a)[0].findViewById<TextView>(R.id.tvPostContent).text.toString()
        assertTrue(first.contains("分享一段语音") && first.contains("使用技巧") && first.contains("争渡首页"))
        assertEquals("读屏软件使用心得", a.title)
        assertEquals("24", HistoryManager.getAll().first().tid)
        val rv = postList(a)
        rv.scrollToEnd(height = 400)
        // Page 2 brings the count to 25, that is 楼主 plus 1楼 to 24楼, so the last row is 24楼.
        waitUntil("page 2") { rv.count() == 25 }
        assertEquals("24楼", floor(posts(a).last()))
        a.findViewById<android.widget.Switch>(R.id.switchSimpleMode).performClick()
        assertTrue(a.getSharedPreferences("thread_detail_prefs", Context.MODE_PRIVATE).getBoolean("simple_mode", false))
    }

    @Test fun aRememberedReadingPositionLoadsThePagesThatHoldIt() {
        login()
        // The saved position 22 lies past the first page of 20 rows, so opening the thread must
        // also load page 2, for 25 rows in all.
        RuntimeEnvironment.getApplication().getSharedPreferences("thread_detail_prefs", Context.MODE_PRIVATE).edit().putInt("pos_${id}_24", 22).commit()
        val a = detail(24)
        waitUntil("restored") { posts(a).size == 25 }
    }

    @Test fun pagingGoesOnPastAFullPageThatHoldsABlockedAuthorsPosts() {
        login()
        // Thread 24 has 25 posts, so 20 more make 45, with 追加0 at index 25. At 20 per page, page 2
        // ends at index 39, which is 追加14, and page 3 ends at index 44, which is 追加19.
        runBlocking { repeat(20) { plugin.replyThread("24", "追加$it").getOrThrow() } }
        // The blocked author's rows are hidden, yet paging must still go on to the next page.
        BlockManager.block(id, "2", "老读者")
        val a = detail(24)
        postList(a).scrollToEnd(height = 400)
        waitUntil("page 2") { text(posts(a).last()).contains("追加14") }
        Thread.sleep(1600) // the list's debounce between two page loads
        postList(a).scrollToEnd(height = 400)
        waitUntil("page 3") { text(posts(a).last()).contains("追加19") }
    }

    // J08
    @Test fun postMenuOffersTheActionsOfEachPost() {
        login()
        val a = detail(24)
        menuOf(a, "楼主")
        // Only the 楼主 menu offers "查看TA的回帖", and the first post's audio and link become the first
        // two items.
        assertEquals(listOf("播放 使用技巧", "打开链接：争渡首页", "回复", "引用", "查看TA的回帖", "查看TA的信息", "屏蔽TA", "只看该作者", "分享本帖"), items(dialog()))
        choose("打开链接：争渡首页")
        // The link item opens the URL through an intent whose data is that address.
        assertEquals("https://www.zd.hk/", shadowOf(a).nextStartedActivity.dataString)
        menuOf(a, "3楼")
        // 3楼's menu is shorter: it has no profile or block items, but it does offer 编辑.
        assertEquals(listOf("回复", "引用", "编辑", "只看该作者", "分享本帖"), items(dialog()))
        menuOf(a, "楼主"); choose("查看TA的信息")
        assertEquals("2", shadowOf(a).nextStartedActivity.getStringExtra("uid"))
        menuOf(a, "楼主"); choose("查看TA的回帖")
        // "查看TA的回帖" opens the user's list with type "posts".
        assertEquals("posts", shadowOf(a).nextStartedActivity.getStringExtra("type"))
        menuOf(a, "1楼"); choose("只看该作者")
        assertTrue(posts(a).all { author(it) == "听友3" })
        menuOf(a, "1楼"); choose("显示全部楼层")
        // "显示全部楼层" brings back the first page's 20 rows.
        assertEquals(20, posts(a).size)
        menuOf(a, "1楼"); choose("引用")
        // "引用" opens the post screen with the quote prefix already in the content field.
        assertTrue(next(a, PostActivity::class.java).findViewById<EditText>(R.id.etContent).text.startsWith("引用 1楼 @听友3："))
        menuOf(a, "1楼"); choose("分享本帖")
        shadowOf(dialog()).clickOnItem(0)
        // The share text is checked exactly: the thread title in brackets, then the forum name.
        assertEquals("【读屏软件使用心得】 - 来源：争渡论坛", a.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        menuOf(a, "1楼"); choose("屏蔽TA")
        confirm("屏蔽")
        waitUntil("blocked") { toast() == "已屏蔽听友3" }
        assertTrue(posts(a).none { author(it) == "听友3" })
    }

    // J09
    @Test fun directReplyBarIsHiddenLoggedOutAndEnterSendsLoggedIn() {
        val out = open<ThreadDetailActivity>("tid" to 24)
        // Logged out, the detail screen both hides the reply bar and shows the login failure
        // toast.
        waitUntil("bar hidden") { out.findViewById<View>(R.id.bottomReplyBar).visibility == View.GONE && toast() == "加载失败：请先登录" }
        login()
        // With enter_to_send set, an Enter key down in the reply field sends the reply, with no
        // need to tap the button.
        RuntimeEnvironment.getApplication().getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putBoolean("enter_to_send", true).commit()
        val a = detail(24)
        waitUntil("bar shown") { a.findViewById<View>(R.id.bottomReplyBar).visibility == View.VISIBLE }
        val et = a.findViewById<EditText>(R.id.etReplyContent)
        et.setText("直接回复")
        et.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        waitUntil("sent") { toast() == "回复成功" }
        val last = thread(24).posts.last()
        // uid 1 is the tester's account, the same uid that the profile lists below open as
        // "争渡测试员".
        assertEquals(1, last.uid)
        assertTrue(last.message.startsWith("直接回复") && last.message.contains("本帖来自论坛广场APP"))
        assertEquals("", et.text.toString())
    }

    // J10
    @Test fun newThreadFromTheListChecksTitleForumTypeAndContentThenPosts() {
        login()
        val list = listScreen()
        list.findViewById<View>(R.id.fabPost).performClick()
        val a = next(list, PostActivity::class.java)
        val submit = a.findViewById<Button>(R.id.btnSubmit)
        submit.performClick()
        assertEquals("请输入标题", toast())
        a.findViewById<EditText>(R.id.etTitle).setText("求助：读屏怎么设置")
        waitUntil("forums") { text(a, R.id.btnSelectForum) == "选择板块" }
        submit.performClick()
        assertEquals("请选择板块", toast())
        a.findViewById<Button>(R.id.btnSelectForum).performClick()
        shadowOf(dialog()).clickOnItem(0)
        // Picking the forum at index 0 shows the type button. The checks then run in the order
        // title, forum, type, content.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.btnSelectType).visibility)
        submit.performClick()
        assertEquals("请选择分类", toast())
        a.findViewById<Button>(R.id.btnSelectType).performClick()
        assertEquals(listOf("闲聊", "求助"), items(dialog()))
        shadowOf(dialog()).clickOnItem(1)
        submit.performClick()
        assertEquals("请输入内容", toast())
        a.findViewById<EditText>(R.id.etContent).setText("正文")
        submit.performClick()
        waitUntil("posted") { toast() == "发帖成功" }
        val t = synchronized(stub) { stub.threads.last() }
        // Dialog item 1, "求助", stores typeid 2 on the thread, posted in forum 1 by uid 1.
        assertEquals(listOf<Any>("求助：读屏怎么设置", 1, 2, 1), listOf(t.subject, t.fid, t.typeid, t.uid))
        assertTrue(t.posts[0].message.startsWith("正文") && t.posts[0].message.contains("本帖来自论坛广场APP"))
    }

    // J11
    @Test fun replyEditThreadAndEditReplyGoThroughThePostScreen() {
        login()
        // This reply has no reply_to_pid; the quote prefix alone is stored at the start of the
        // message.
        val r = open<PostActivity>("tid" to 24, "is_reply" to true, "quote_text" to "引用 1楼 @听友3：\n")
        r.findViewById<EditText>(R.id.etContent).append("同意")
        r.findViewById<Button>(R.id.btnSubmit).performClick()
        waitUntil("reply") { toast() == "回复成功" }
        assertTrue(thread(24).posts.last().message.startsWith("引用 1楼 @听友3：\n同意"))

        val d = detail(23)
        menuOf(d, "楼主"); choose("编辑")
        // "编辑" on the 楼主 post opens the post screen with the thread's current title filled in.
        val t = next(d, PostActivity::class.java)
        assertEquals("我的第一帖", text(t, R.id.etTitle))
        t.findViewById<EditText>(R.id.etTitle).setText("改过的标题")
        t.findViewById<EditText>(R.id.etContent).setText("改过的正文")
        t.findViewById<Button>(R.id.btnSubmit).performClick()
        waitUntil("edit thread") { toast() == "修改成功" }
        assertEquals("改过的标题" to "改过的正文", thread(23).let { it.subject to it.posts[0].message })

        // This clears the thread edit's toast, so the reply edit's wait needs its own "修改成功".
        ShadowToast.reset()
        val b = detail(24)
        menuOf(b, "3楼"); choose("编辑")
        val p = next(b, PostActivity::class.java)
        p.findViewById<EditText>(R.id.etContent).setText("第3条回复（已改）")
        p.findViewById<Button>(R.id.btnSubmit).performClick()
        waitUntil("edit reply") { toast() == "修改成功" }
        // posts[3] is 3楼, because index 0 holds the 楼主 post.
        assertEquals("第3条回复（已改）", thread(24).posts[3].message)
    }

    @Test fun enterPressedAgainWhileAReplyIsSendingSendsItOnce() {
        login()
        RuntimeEnvironment.getApplication().getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putBoolean("enter_to_send", true).commit()
        val et = open<PostActivity>("tid" to 24, "is_reply" to true).findViewById<EditText>(R.id.etContent)
        et.setText("只发一次")
        et.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        // The second Enter arrives while the first send is still running.
        et.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        waitUntil("reply") { toast() == "回复成功" }
        // The sleep leaves time for any second request to reach the stub before counting.
        Thread.sleep(300)
        assertEquals(1, thread(24).posts.count { it.message.startsWith("只发一次") })
    }

    // J13
    @Test fun ownProfileChecksInAndListsOwnThreadsPostsAndPagedFans() {
        login()
        val own = open<UserProfileActivity>()
        waitUntil("own") { text(own, R.id.tvUsername) == "争渡测试员" }
        assertEquals("个人中心", own.title)
        assertEquals(listOf("主题\n1", "回帖\n8", "积分\n10"), listOf(R.id.tvThreads, R.id.tvPosts, R.id.tvCredits).map { text(own, it) })
        own.findViewById<Button>(R.id.btnCheckIn).performClick()
        // Checking in raises the credits from 10 to 15, the 5 named in the toast. The second try
        // on the same day is refused.
        waitUntil("checked in") { text(own, R.id.tvCredits) == "积分\n15" }
        assertEquals("签到成功，已连续签到1天，获得5积分", toast())
        own.findViewById<Button>(R.id.btnCheckIn).performClick()
        waitUntil("second") { toast()?.startsWith("签到失败") == true }
        assertEquals("签到失败：今天已经签到过了", toast())

        own.findViewById<Button>(R.id.btnMyThreads).performClick()
        val threads = next(own, UserThreadListActivity::class.java)
        waitUntil("threads") { titles(threads) == listOf("我的第一帖") }
        own.findViewById<Button>(R.id.btnMyPosts).performClick()
        val replied = next(own, UserThreadListActivity::class.java)
        waitUntil("posts") { titles(replied) == listOf("读屏软件使用心得") }

        own.findViewById<Button>(R.id.btnFans).performClick()
        val fans = next(own, UserListActivity::class.java)
        waitUntil("fans") { threadList(fans).count() == 21 }
        threadList(fans).scrollToPosition(20); threadList(fans).rows()
        // Scrolling to the end of the first load asks for the next page, which adds one fan, 听友24.
        waitUntil("page 2") { threadList(fans).count() == 22 }
        assertEquals("听友24", threadList(fans).rows().last().findViewById<TextView>(R.id.tvUserName).text)
    }

    @Test fun otherProfileFollowsUnfollowsAndListsFriends() {
        login()
        val other = open<UserProfileActivity>("uid" to "5")
        waitUntil("other") { text(other, R.id.tvUsername) == "听友5" }
        assertEquals("用户资料", other.title)
        assertEquals(View.GONE, other.findViewById<View>(R.id.btnCheckIn).visibility)
        val follow = other.findViewById<Button>(R.id.btnFollow)
        // The button's text flips between 关注 and 取消关注 after each request succeeds.
        assertEquals("关注", follow.text)
        follow.performClick()
        waitUntil("followed") { follow.text == "取消关注" }
        assertEquals("关注成功", toast())
        follow.performClick()
        waitUntil("unfollowed") { follow.text == "关注" }
        assertEquals("已取消关注", toast())
        other.findViewById<Button>(R.id.btnFriends).performClick()
        val friends = next(other, UserListActivity::class.java)
        waitUntil("friends") { threadList(friends).count() == 1 }
        assertEquals("争渡测试员", threadList(friends).rows()[0].findViewById<TextView>(R.id.tvUserName).text)
    }

    /** Pulls to refresh [a] while its next page is still on its way; its list [field] then holds page 1 once, named by [name]. */
    private fun <T> refreshWhileTheNextPageLoads(a: Activity, field: String, name: (T) -> String, page1: List<String>) {
        // The list field is read through reflection on every call, so each comparison sees the
        // screen's current list.
        @Suppress("UNCHECKED_CAST")
        val names = { (a.javaClass.getDeclaredField(field).apply { isAccessible = true }.get(a) as List<T>).map(name) }
        // 21 rows mark the first page as loaded; scrolling to row 20 then asks for page 2.
        waitUntil("page 1") { threadList(a).count() == 21 }
        threadList(a).scrollToPosition(20); threadList(a).rows()
        // The refresh starts before page 2 has come back.
        refresher(a).onRefresh()
        waitUntil("refreshed") { names() == page1 }
        // After the sleep and later(0), a late page 2 would have landed, so equality here shows
        // the list holds page 1 once, with nothing appended.
        Thread.sleep(300); later(0)
        assertEquals(page1, names())
    }

    @Test fun aRefreshWhileTheNextPageLoadsListsPageOneOnce() {
        login()
        // Twenty new threads push the user's own count past one page; page 1 then holds 新帖19 down
        // to 新帖0.
        runBlocking { repeat(20) { plugin.postThread("1", "新帖$it", "内容", "1").getOrThrow() } }
        val threads = open<UserThreadListActivity>("uid" to "1", "type" to "threads", "username" to "争渡测试员")
        refreshWhileTheNextPageLoads<ThreadItem>(threads, "threads", { it.title }, (19 downTo 0).map { "新帖$it" })
        val fans = open<UserListActivity>("uid" to "1", "type" to "fans", "username" to "争渡测试员")
        // The fans' page 1 holds 听友3 through 听友22.
        refreshWhileTheNextPageLoads<UserProfile>(fans, "users", { it.username }, (3..22).map { "听友$it" })
    }
}
