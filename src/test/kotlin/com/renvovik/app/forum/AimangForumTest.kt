/*
 * Robolectric tests of the 爱盲论坛 plugin through the app's screens, run against the stub server at
 * StubServers.aimang. The class hands its forum id, account, password and a 30-second patience to
 * ForumTest. ForumTest logs the plugin out before each test, and await waits up to that patience.
 * Tests drive the screens and then check two things: what the rows, toasts and dialogs show, and
 * what the stub recorded in its topics, posts and logout count. Private fields of the list screen
 * are read by reflection, so that paging can be waited out before the next step.
 */
package com.renvovik.app.forum

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renvovik.app.R
import com.renvovik.app.core.util.BlockManager
import com.renvovik.app.core.util.HistoryManager
import com.renvovik.app.ui.MainActivity
import com.renvovik.app.ui.PostActivity
import com.renvovik.app.ui.UserProfileActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.StubServers

/** 爱盲论坛 (AimangPlugin) against stubs/AimangStub: the forum jobs J03–J11 and J13 and the rules they rest on. */
// The plugin spaces its requests 1.5 s apart, so waits are longer than the base's default.
class AimangForumTest : ForumTest("aimang", "tester", "secret123", 30_000) {
    /**
     * A getter, so each access reads StubServers.aimang afresh.
     */
    private val stub get() = StubServers.aimang

    /**
     * getDeclaredField only finds fields declared on the runtime class itself, so a field declared
     * in a superclass throws NoSuchFieldException. The tests use this to read currentPage and
     * isLoading.
     */
    private fun Any.field(name: String) = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)
    /**
     * Scans the stub's topics under the stub's own lock, the same lock taken when reading
     * stub.topics.last() below. first() throws if no topic has that tid.
     */
    private fun topic(tid: Int) = synchronized(stub) { stub.topics.first { it.tid == tid } }

    // J03
    @Test fun forumMenuLogsInOutAndOpensUserCenter() {
        forumMenuLogsInOutAndOpensUserCenter("爱盲论坛")
        // The stub must have counted exactly one logout request by the end of the shared flow.
        assertEquals(1, stub.logouts)
    }

    // J04
    @Test fun passwordLoginLogsInAndClosesAndTheRegisterLinkOpensTheSite() = passwordLoginLogsInAndClosesAndTheRegisterLinkOpensTheSite("http://www.aimang.net/")

    @Test fun loginRefusesAnEmptyFieldAndAWrongPassword() {
        loginRefusesAnEmptyFieldAndAWrongPassword("请输入用户名", "登录失败：登录失败，请检查用户名和密码")
        // After the refused attempts the plugin is still logged out, checked directly rather than
        // through the screen.
        assertFalse(runBlocking { plugin.isLogin() })
    }

    // J05
    @Test fun threadListShowsTabsInForumOrderFirstForumNextPageAndTabSwitch() {
        val a = listScreen()
        val tabs = a.findViewById<LinearLayout>(R.id.forumTabs)
        // The tabs are Buttons in the screen's forumTabs row, read in child order; this forum has
        // three.
        assertEquals(listOf("宽心聊吧", "技术交流", "站务公告"), (0 until tabs.childCount).map { (tabs.getChildAt(it) as Button).text })
        assertEquals(10, threadList(a).count())
        // The first page holds 10 rows: the pinned 宽心话题1, shown with the 置顶 prefix, then 12 down
        // to 4. That is 1 + 9 = 10, leaving 3 and 2 for page 2.
        assertEquals(listOf("置顶 宽心话题1", "宽心话题12"), titles(a).take(2))
        // Scrolling to the last of the 10 rows and reading the rows asks for the next page. Page 2
        // adds only two rows, for 12 in all.
        threadList(a).scrollToPosition(9); threadList(a).rows()
        await("page 2") { threadList(a).count() == 12 }
        assertEquals(listOf("宽心话题3", "宽心话题2"), titles(a).takeLast(2))
        // The layout may also request page 3. Waiting for isLoading to drop keeps that request
        // from landing after the tab switch.
        await("page 3 asked by that layout") { a.field("isLoading") == false }
        tabs.getChildAt(1).performClick()
        // The second tab, 技术交流, lists a single topic.
        await("tab") { titles(a) == listOf("读屏软件技巧") }
    }

    @Test fun pagingStopsAfterTheLastPage() {
        val a = listScreen()
        threadList(a).scrollToPosition(9); threadList(a).rows()
        await("page 2") { threadList(a).count() == 12 }
        threadList(a).scrollToPosition(11); threadList(a).rows()
        // Page 3 brings nothing new. currentPage reaches 3 with loading done, and the 12 titles
        // stay distinct, so no page was appended twice.
        await("page 3") { a.field("currentPage") == 3 && a.field("isLoading") == false }
        assertEquals(12, titles(a).toSet().size)
    }

    @Test fun pullToRefreshReloadsThenWaitsOutItsCooldown() {
        val a = listScreen()
        // Logs in as a second user straight through the plugin and posts into forum 43, so the
        // refresh has a new thread to show. It is expected at index 1, under the pinned row.
        runBlocking { plugin.login("lanlan", "pass456").getOrThrow(); plugin.postThread("43", "刚发的帖子", "新内容").getOrThrow() }
        pullToRefreshReloadsThenWaitsOutItsCooldown(a) { titles(a).getOrNull(1) == "刚发的帖子" }
    }

    @Test fun threadsAndPostsOfBlockedAuthorsAreHidden() {
        // Blocks user 2 in this forum only. The odd-numbered topics vanish, the pinned one
        // included, leaving 12, 10, 8, 6 and 4 of the first page. Thread 1 then skips 沙发, 地板 and
        // 5楼.
        BlockManager.block(id, "2", "lanlan")
        val a = listScreen()
        assertEquals(listOf("宽心话题12", "宽心话题10", "宽心话题8", "宽心话题6", "宽心话题4"), titles(a))
        assertEquals(listOf("板凳", "4楼", "6楼"), posts(detail(1)).map(::floor).take(3))
    }

    // J06
    @Test fun searchListsMatchingTitlesAndRefusesAnEmptyKeyword() {
        val a = listScreen()
        a.findViewById<Button>(R.id.btnSearch).performClick()
        // An empty keyword is refused with a toast, and the list is left as it was.
        assertEquals("请输入搜索关键词", toast())
        a.findViewById<EditText>(R.id.etSearch).setText("话题1")
        a.findViewById<Button>(R.id.btnSearch).performClick()
        await("results") { threadList(a).count() == 4 }
        // "话题1" matches 1, 10, 11 and 12. Topic 1 comes first, then the rest newest first. The
        // title shows the keyword after 搜索：.
        assertEquals(listOf("宽心话题1", "宽心话题12", "宽心话题11", "宽心话题10"), titles(a))
        assertEquals("搜索：话题1", a.title)
    }

    // J07
    @Test fun threadDetailShowsFloorsRendersHtmlPagesOnScrollAndRecordsTheVisit() {
        val a = detail(1)
        val rows = posts(a)
        // Floors are named 楼主, 沙发, 板凳, 地板, then numbered from 4楼.
        assertEquals(listOf("楼主", "沙发", "板凳", "地板", "4楼"), rows.take(5).map(::floor))
        assertEquals("话题1的正文", text(rows[0]).trim())
        // The post's HTML is rendered to plain text with a play label and a link label. tapPlay
        // registers the audio URL with ShadowMediaPlayer, clicks the single ClickableSpan and
        // returns 歌曲 from the 音频播放 dialog.
        assertEquals("听播放 歌曲，看爱盲官网", text(rows[3]).trim())
        assertEquals("歌曲", tapPlay(rows[3], "http://www.aimang.net/song.mp3"))
        assertEquals("宽心话题1", a.title)
        // The visit is the newest history entry, keyed by tid "1".
        assertEquals("1", HistoryManager.getAll().first().tid)
        // 21 rows are 20 posts (楼主 to 19楼) plus the load-more row. After page 2 there are 22 posts
        // up to 21楼 and no load-more row, which is why the count stays at 22.
        assertEquals(21, postList(a).count())
        postList(a).scrollToEnd()
        await("page 2") { postList(a).count() == 22 }
        assertEquals(listOf("20楼", "21楼"), posts(a).takeLast(2).map(::floor))
        a.findViewById<android.widget.Switch>(R.id.switchSimpleMode).performClick()
        // The simple-mode choice is stored in thread_detail_prefs, where the detail screen reads
        // it.
        assertTrue(a.getSharedPreferences("thread_detail_prefs", Context.MODE_PRIVATE).getBoolean("simple_mode", false))
    }

    @Test fun aSecondViewOfAThreadStillListsItsPostsAndPages() {
        detail(1)
        // Opening the same thread a second time must still list 21 rows and still page on scroll.
        val again = detail(1)
        assertEquals(21, postList(again).count())
        postList(again).scrollToEnd()
        await("page 2") { postList(again).count() == 22 }
    }

    // J08
    @Test fun postMenuOffersTheActionsOfEachPost() {
        login()
        val a = detail(1)
        // menuOf dispatches a touch down and up at the start of the content's first line, as a
        // finger's tap reaches the row.
        menuOf(a, "地板")
        // 地板 belongs to another user and holds audio and a link, so play and open-link come first,
        // then the actions on others' posts. 板凳 is the tester's own post, with 编辑 in place of
        // those actions.
        assertEquals(listOf("播放 歌曲", "打开链接：爱盲官网", "回复", "引用", "查看TA的回帖", "查看TA的信息", "屏蔽TA", "只看该作者", "分享本帖"), items(dialog()))
        choose("查看TA的信息")
        assertEquals("2", shadowOf(a).nextStartedActivity.getStringExtra("uid"))
        menuOf(a, "板凳")
        assertEquals(listOf("回复", "引用", "编辑", "只看该作者", "分享本帖"), items(dialog()))
        choose("只看该作者")
        // 只看该作者 on the tester's post leaves only tester rows. 显示全部楼层 then restores all 20
        // first-page posts, the load-more row not counted.
        assertTrue(posts(a).all { it.findViewById<TextView>(R.id.tvPostAuthor).text == "tester" })
        menuOf(a, "板凳"); choose("显示全部楼层")
        assertEquals(20, posts(a).size)
        menuOf(a, "沙发"); choose("引用")
        await("reply screen") { shadowOf(a).peekNextStartedActivity() != null }
        // A quote is built as [quote]author：newline content[/quote] followed by a blank line.
        assertEquals("[quote]lanlan：\n第1条回复[/quote]\n\n", shadowOf(a).nextStartedActivity.getStringExtra("quote_text"))
        menuOf(a, "沙发"); choose("分享本帖")
        shadowOf(dialog()).clickOnItem(0)
        // The share dialog's first item copies 【title】 - 来源：forum name to the clipboard.
        assertEquals("【宽心话题1】 - 来源：爱盲论坛", a.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        menuOf(a, "沙发"); choose("屏蔽TA")
        confirm("屏蔽")
        // After the confirmation, lanlan's rows disappear from the open screen without reopening
        // it.
        assertTrue(posts(a).none { it.findViewById<TextView>(R.id.tvPostAuthor).text == "lanlan" })
    }

    // J09
    @Test fun directReplyBarIsHiddenLoggedOutAndSendsLoggedIn() {
        val out = detail(2)
        // Logged out, the reply bar is gone. A new screen opened after login shows it.
        await("bar hidden") { out.findViewById<View>(R.id.bottomReplyBar).visibility == View.GONE }
        login()
        val a = detail(2)
        await("bar shown") { a.findViewById<View>(R.id.bottomReplyBar).visibility == View.VISIBLE }
        a.findViewById<Button>(R.id.btnSendReply).performClick()
        assertEquals("请输入回复内容", toast())
        a.findViewById<EditText>(R.id.etReplyContent).setText("直接回复")
        a.findViewById<Button>(R.id.btnSendReply).performClick()
        await("reply listed") { posts(a).size == 2 }
        assertTrue(text(posts(a)[1]).startsWith("直接回复"))
        // The stored reply starts with the typed text and also carries the app's tail. The input
        // field is emptied after sending.
        assertTrue(topic(2).posts.last().message.let { it.startsWith("直接回复") && it.contains("本帖来自论坛广场APP") })
        assertEquals("", a.findViewById<EditText>(R.id.etReplyContent).text.toString())
    }

    // J10
    @Test fun newThreadAsksForLoginFirstWhenLoggedOut() = newThreadButtonOpensLoginWhenLoggedOut()

    @Test fun newThreadChecksItsFieldsAndPostsIntoTheForum() {
        login()
        // fid 43 preselects 宽心聊吧. Choosing item 1 in the forum dialog moves the thread to fid
        // "38", which the stub records below.
        val a = open<PostActivity>("fid" to "43", "is_reply" to false)
        val submit = a.findViewById<Button>(R.id.btnSubmit)
        submit.performClick()
        assertEquals("请输入标题", toast())
        a.findViewById<EditText>(R.id.etTitle).setText("新的讨论")
        await("forums") { a.findViewById<Button>(R.id.btnSelectForum).text == "板块：宽心聊吧" }
        a.findViewById<Button>(R.id.btnSelectForum).performClick()
        shadowOf(dialog()).clickOnItem(1)
        submit.performClick()
        // The title is checked before the content, so the second click only gets past the title.
        assertEquals("请输入内容", toast())
        a.findViewById<EditText>(R.id.etContent).setText("正文")
        submit.performClick()
        await("posted") { toast() == "发帖成功" }
        val t = synchronized(stub) { stub.topics.last() }
        assertEquals("新的讨论" to "38", t.subject to t.fid)
        assertTrue(t.posts[0].message.startsWith("正文") && t.posts[0].message.contains("本帖来自论坛广场APP"))
    }

    // J11
    @Test fun replyEditThreadAndEditReplyGoThroughThePostScreen() {
        login()
        // quote_text prefills the content. append keeps it, so the stored message begins with the
        // quote and then 同意.
        val r = open<PostActivity>("tid" to 2, "is_reply" to true, "quote_text" to "[quote]tester：\n话题2的正文[/quote]\n\n")
        r.findViewById<EditText>(R.id.etContent).append("同意")
        r.findViewById<Button>(R.id.btnSubmit).performClick()
        await("reply") { toast() == "回复成功" }
        assertTrue(topic(2).posts.last().message.startsWith("[quote]tester：\n话题2的正文[/quote]\n\n同意"))

        val d = detail(2)
        menuOf(d, "楼主"); choose("编辑")
        // The edit screen is built from the intent the detail screen started, so it gets exactly
        // the extras that screen put in.
        val t = Robolectric.buildActivity(PostActivity::class.java, shadowOf(d).nextStartedActivity).setup().get()
        t.findViewById<EditText>(R.id.etTitle).setText("改过的标题")
        t.findViewById<EditText>(R.id.etContent).setText("改过的正文")
        t.findViewById<Button>(R.id.btnSubmit).performClick()
        await("edit thread") { toast() == "修改成功" }
        assertEquals("改过的标题" to "改过的正文", topic(2).let { it.subject to it.posts[0].message })

        // Clears the earlier 修改成功 toast so the next wait cannot match it.
        ShadowToast.reset()
        menuOf(d, "沙发"); choose("编辑")
        val p = Robolectric.buildActivity(PostActivity::class.java, shadowOf(d).nextStartedActivity).setup().get()
        p.findViewById<EditText>(R.id.etContent).setText("回复（已改）")
        p.findViewById<Button>(R.id.btnSubmit).performClick()
        await("edit reply") { toast() == "修改成功" }
        // The edited reply must equal the typed text exactly: no tail is added on edit, unlike new
        // posts.
        assertEquals("回复（已改）", topic(2).posts[1].message)
    }

    // J13
    @Test fun userCenterShowsOwnAndOtherProfiles() {
        login()
        val own = open<UserProfileActivity>()
        await("own") { own.findViewById<TextView>(R.id.tvUsername).text == "tester" }
        assertEquals("个人中心", own.title)
        // The expected credits are 7 * 2 + 17 = 31, shown on a second line after 积分.
        assertEquals("积分\n${7 * 2 + 17}", own.findViewById<TextView>(R.id.tvCredits).text.toString())
        val other = open<UserProfileActivity>("uid" to "2")
        await("other") { other.findViewById<TextView>(R.id.tvUsername).text == "lanlan" }
        // Another user's uid gives the title 用户资料; the own profile is 个人中心.
        assertEquals("用户资料", other.title)
    }
}
