/*
 * Drives the app's forum screens under Robolectric against the Tiantan stub server, through the
 * helpers inherited from ForumTest (listScreen, detail, open, login, menuOf, choose, waitUntil,
 * toast). Each test first sets up state, either by logging in, by calling BlockManager, or by
 * editing the stub's topics and comments. It then opens a screen, waits with waitUntil for a
 * condition that only holds once the screen's load has finished, and asserts on views, toasts,
 * started intents or the stub's stored data. Every read or write of the stub's maps holds the
 * stub's monitor through synchronized(stub).
 */
package com.renvovik.app.forum

import android.content.ClipboardManager
import android.content.Context
import android.speech.tts.TextToSpeech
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
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import stubs.StubServers

/** 天坦社区 (TiantanPlugin) against stubs/TiantanStub: the forum jobs J03–J13 and the rules they rest on. */
class TiantanForumTest : ForumTest("plugin_tiantan", "13800000001", "tiantan1") {
    /**
     * A getter, not a stored value, so every use reads StubServers.tiantan afresh, including after
     * StubServers.start() runs again inside a test.
     */
    private val stub get() = StubServers.tiantan

    // J03
    @Test fun forumMenuLogsInOutAndOpensUserCenter() = forumMenuLogsInOutAndOpensUserCenter("天坦社区")

    // J04
    @Test fun passwordLoginLogsInAndClosesAndTheRegisterLinkOpensTheSite() = passwordLoginLogsInAndClosesAndTheRegisterLinkOpensTheSite("https://bbs.tatans.cn/")

    @Test fun loginRefusesAnEmptyFieldAndAWrongPassword() {
        loginRefusesAnEmptyFieldAndAWrongPassword("请输入手机号", "登录失败：手机号或密码错误")
        // Neither refused attempt may leave a session behind, so the plugin's current uid is still
        // empty afterwards.
        assertEquals("", plugin.getCurrentUid())
    }

    // J05
    @Test fun threadListShowsTabsFirstForumNextPageAndTabSwitch() {
        val a = listScreen()
        val tabs = a.findViewById<LinearLayout>(R.id.forumTabs)
        assertEquals(listOf("全部帖子", "天坦茶馆·有料闲聊", "读屏软件", "求助问答"), (0 until tabs.childCount).map { (tabs.getChildAt(it) as Button).text })
        val list = a.findViewById<RecyclerView>(R.id.recyclerThreads)
        // The first page holds 20 rows; page 2 brings only 5 more, so the later wait expects 25.
        assertEquals(20, list.count())
        assertEquals("置顶 测试帖子1", titles(a)[0])
        assertEquals("测试帖子25", titles(a)[1])
        // Row 19 is the last of the first 20, and scrolling there is what asks for page 2.
        list.scrollToPosition(19); list.rows()
        waitUntil("page 2") { list.count() == 25 }
        // Child 2 is the "读屏软件" tab, and that forum holds only threads 25, 24 and 23.
        tabs.getChildAt(2).performClick()
        waitUntil("tab") { list.count() == 3 }
        assertEquals(listOf("测试帖子25", "测试帖子24", "测试帖子23"), titles(a))
    }

    @Test fun pagingStopsAfterTheLastPage() {
        val a = listScreen()
        // Firing onInit with SUCCESS on the shadow engine lets the screen's announcements reach
        // lastSpokenText, which the wait below reads.
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).apply { onInitListener.onInit(TextToSpeech.SUCCESS) }
        val list = a.findViewById<RecyclerView>(R.id.recyclerThreads)
        list.scrollToPosition(19); list.rows()
        waitUntil("page 2") { list.count() == 25 }
        // Scrolling to row 24, the end of page 2, asks for a page that has nothing, so the list
        // stays at 25 and the screen announces that there are no more threads.
        list.scrollToPosition(24); list.rows()
        waitUntil("last page") { tts.lastSpokenText == "没有更多帖子了" }
        assertEquals(25, list.count())
    }

    @Test fun pullToRefreshReloadsThenWaitsOutItsCooldown() {
        val a = listScreen()
        // The new topic is stamped with the current time in seconds, and the refresh predicate
        // expects it at index 1, right after the pinned row.
        synchronized(stub) { stub.topics[99] = stubs.TiantanStub.Topic(99, "刚发的帖子", "x", 2, 2, System.currentTimeMillis() / 1000) }
        pullToRefreshReloadsThenWaitsOutItsCooldown(a) { titles(a).getOrNull(1) == "刚发的帖子" }
    }

    @Test fun threadsOfBlockedAuthorsAreHidden() {
        BlockManager.block(id, "2", "坦坦")
        val a = listScreen()
        // Each title is reduced to its number, so "置顶 测试帖子1" becomes 1. The check passes only if
        // no odd-numbered thread is shown, pinned thread 1 included, which means those threads are
        // the ones by the blocked uid "2".
        assertTrue(titles(a).none { it.removePrefix("置顶 ").removePrefix("测试帖子").toInt() % 2 == 1 })
        val d = detail(25)
        assertEquals(listOf("天天", "天天"), posts(d).map { it.findViewById<TextView>(R.id.tvPostAuthor).text.toString() })
    }

    // J06
    @Test fun searchListsMatchingTitlesAndRefusesAnEmptyKeyword() {
        val a = listScreen()
        a.findViewById<Button>(R.id.btnSearch).performClick()
        // An empty keyword is refused with a toast before the list changes.
        assertEquals("请输入搜索关键词", toast())
        a.findViewById<EditText>(R.id.etSearch).setText("帖子2")
        a.findViewById<Button>(R.id.btnSearch).performClick()
        // "帖子2" matches threads 2 and 20 through 25, which makes 7 rows.
        waitUntil("results") { a.findViewById<RecyclerView>(R.id.recyclerThreads).count() == 7 }
        assertTrue(titles(a).all { it.contains("帖子2") })
        assertEquals("搜索：帖子2", a.title)
    }

    // J07
    @Test fun threadDetailShowsFloorsRendersHtmlAndRecordsTheVisit() {
        val a = detail(25)
        val rows = posts(a)
        assertEquals(listOf("楼主", "1楼", "2楼", "3楼", "4楼"), rows.map(::floor))
        assertEquals("第25帖的内容", text(rows[0]).trim())
        assertEquals("回复4", text(rows[2]).trim())
        // Row 3 holds the audio link: tapping play with that URL gives the label "歌曲".
        assertEquals("歌曲", tapPlay(rows[3], "https://files.example/song.mp3"))
        assertEquals("测试帖子25", a.title)
        // The newest history entry is the thread just opened.
        assertEquals("25", HistoryManager.getAll().first().tid)
        a.findViewById<android.widget.Switch>(R.id.switchSimpleMode).performClick()
        assertTrue(a.getSharedPreferences("thread_detail_prefs", Context.MODE_PRIVATE).getBoolean("simple_mode", false))
    }

    // J08
    @Test fun postMenuOffersTheActionsOfEachPost() {
        login()
        // The reply's only text is a link whose label is its own URL. For such a link the menu
        // item is plain "打开链接", while 4楼's labelled link shows "打开链接：官网".
        synchronized(stub) { stub.comments[101]!!.content = "<p>回复1 <a href=\"https://app-site.example/\">https://app-site.example/</a></p>" }
        val a = detail(25)
        menuOf(a, "1楼")
        assertEquals("打开链接", items(dialog())[0])
        menuOf(a, "3楼")
        // Of the floors checked here, only 3楼's menu carries 编辑 and 删除.
        assertEquals(listOf("播放 歌曲", "回复", "引用", "查看TA的信息", "屏蔽TA", "编辑", "删除", "只看该作者", "分享本帖"), items(dialog()))
        menuOf(a, "4楼")
        assertEquals(listOf("打开链接：官网", "回复", "引用", "查看TA的信息", "屏蔽TA", "只看该作者", "分享本帖"), items(dialog()))
        choose("查看TA的信息")
        assertEquals("2", shadowOf(a).nextStartedActivity.getStringExtra("uid"))
        menuOf(a, "4楼"); choose("只看该作者")
        // "只看该作者" on 4楼 keeps only the floors written by that author: 楼主, 1楼 and 4楼.
        assertEquals(listOf("楼主", "1楼", "4楼"), posts(a).map(::floor))
        menuOf(a, "楼主"); choose("显示全部楼层")
        assertEquals(5, posts(a).size)
        menuOf(a, "1楼"); choose("回复")
        // Starting the reply screen happens asynchronously, so the test waits for the intent
        // before reading its reply_to_pid.
        waitUntil("reply screen") { shadowOf(a).peekNextStartedActivity() != null }
        assertEquals("101", shadowOf(a).nextStartedActivity.getStringExtra("reply_to_pid"))
        menuOf(a, "1楼"); choose("分享本帖")
        // Item 0 of the share dialog copies a text that names the forum to the clipboard.
        shadowOf(dialog()).clickOnItem(0)
        assertTrue(a.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.contains("天坦社区"))
        menuOf(a, "1楼"); choose("屏蔽TA")
        confirm("屏蔽")
        // Blocking 1楼's author removes every floor by that author, leaving 2楼 and 3楼.
        assertEquals(listOf("2楼", "3楼"), posts(a).map(::floor))
    }

    // J09
    @Test fun directReplyBarIsHiddenLoggedOutAndSendsLoggedIn() {
        val out = detail(25)
        // While logged out, the detail screen hides the direct-reply bar.
        waitUntil("bar hidden") { out.findViewById<View>(R.id.bottomReplyBar).visibility == View.GONE }
        login()
        val a = detail(25)
        waitUntil("bar shown") { a.findViewById<View>(R.id.bottomReplyBar).visibility == View.VISIBLE }
        a.findViewById<EditText>(R.id.etReplyContent).setText("直接回复")
        a.findViewById<Button>(R.id.btnSendReply).performClick()
        // One reply is added to the 5 floors already shown, giving 6.
        waitUntil("reply listed") { posts(a).size == 6 }
        assertTrue(text(posts(a)[5]).contains("直接回复"))
        // The stored reply carries the app's signature on top of the typed text, and the input
        // field is cleared after sending.
        assertTrue(synchronized(stub) { stub.comments.values.last().content.contains("本帖来自论坛广场APP") })
        assertEquals("", a.findViewById<EditText>(R.id.etReplyContent).text.toString())
    }

    @Test fun aTokenTheServerNoLongerKnowsCountsAsLoggedOut() {
        login()
        // Restarting the stub servers gives a server that does not know the token from login(), so
        // the screen must treat the user as logged out.
        StubServers.start()
        val a = detail(25)
        waitUntil("bar hidden") { a.findViewById<View>(R.id.bottomReplyBar).visibility == View.GONE }
    }

    // J10
    @Test fun newThreadAsksForLoginFirstWhenLoggedOut() = newThreadButtonOpensLoginWhenLoggedOut()

    @Test fun newThreadChecksItsFieldsAndPostsIntoThePickedTag() {
        login()
        // fid "0" opens the new-thread form with no forum preselected.
        val a = open<PostActivity>("fid" to "0", "is_reply" to false)
        val submit = a.findViewById<Button>(R.id.btnSubmit)
        submit.performClick()
        assertEquals("请输入标题", toast())
        a.findViewById<EditText>(R.id.etTitle).setText("新的讨论")
        // The forum button only reads "选择板块" once the forum list has loaded. The checks run in the
        // order title, forum, content, and each empty field is refused with its own toast.
        waitUntil("forums") { a.findViewById<Button>(R.id.btnSelectForum).text == "选择板块" }
        submit.performClick()
        assertEquals("请选择板块", toast())
        a.findViewById<Button>(R.id.btnSelectForum).performClick()
        // Picking dialog item 1 makes the thread land in tag 2, as the assertion below checks.
        shadowOf(dialog()).clickOnItem(1)
        submit.performClick()
        assertEquals("请输入内容", toast())
        a.findViewById<EditText>(R.id.etContent).setText("正文")
        submit.performClick()
        waitUntil("posted") { toast() == "发帖成功" }
        val t = synchronized(stub) { stub.topics.values.last() }
        assertEquals("新的讨论" to 2, t.title to t.tagId)
        assertTrue(t.content.startsWith("正文") && t.content.contains("本帖来自论坛广场APP"))
    }

    // J11
    @Test fun replyEditThreadAndEditReplyGoThroughThePostScreen() {
        login()
        // The quote prefix arrives prefilled, so append adds "同意" after it rather than replacing
        // it.
        val r = open<PostActivity>("tid" to 25, "is_reply" to true, "reply_to_pid" to "101", "quote_text" to "回复 1楼 @坦坦：\n")
        r.findViewById<EditText>(R.id.etContent).append("同意")
        r.findViewById<Button>(R.id.btnSubmit).performClick()
        waitUntil("reply") { toast() == "回复成功" }
        val c = synchronized(stub) { stub.comments.values.last() }
        assertEquals(101, c.parentId)
        assertTrue(c.content.startsWith("回复 1楼 @坦坦：\n同意"))

        // is_edit together with a tid and no pid edits the thread itself, both title and content.
        val t = open<PostActivity>("tid" to 24, "is_edit" to true, "edit_title" to "测试帖子24", "edit_content" to "旧")
        t.findViewById<EditText>(R.id.etTitle).setText("改过的标题")
        t.findViewById<EditText>(R.id.etContent).setText("改过的正文")
        t.findViewById<Button>(R.id.btnSubmit).performClick()
        waitUntil("edit thread") { toast() == "修改成功" }
        assertEquals("改过的标题" to "改过的正文", synchronized(stub) { stub.topics[24]!!.let { it.title to it.content } })

        // This clears the earlier "修改成功" toast, so the next wait cannot be met by the thread
        // edit's toast.
        ShadowToast.reset()
        val p = open<PostActivity>("tid" to 25, "pid" to 102, "is_edit" to true, "is_reply" to true, "edit_content" to "回复2")
        p.findViewById<EditText>(R.id.etContent).setText("回复2（已改）")
        p.findViewById<Button>(R.id.btnSubmit).performClick()
        waitUntil("edit reply") { toast() == "修改成功" }
        assertEquals("回复2（已改）", synchronized(stub) { stub.comments[102]!!.content })
    }

    // J12
    @Test fun deletesOwnReplyAndOwnThread() {
        login()
        val a = detail(25)
        // 3楼 is comment 102, which the stub no longer holds after the delete.
        menuOf(a, "3楼"); choose("删除")
        confirm("删除")
        waitUntil("reply gone") { posts(a).size == 4 }
        assertNull(synchronized(stub) { stub.comments[102] })
        // This clears the earlier toasts, so the wait for "删除成功" cannot match one shown before
        // this delete.
        ShadowToast.reset()
        val t = detail(24)
        menuOf(t, "楼主"); choose("删除")
        confirm("删除")
        waitUntil("thread gone") { toast() == "删除成功" }
        // The screen closes some time after the success toast, so the check waits 1600 before
        // reading isFinishing.
        later(1600)
        assertTrue(t.isFinishing)
        assertNull(synchronized(stub) { stub.topics[24] })
    }

    // J13
    @Test fun userCenterShowsOwnAndOtherProfiles() {
        login()
        val own = open<UserProfileActivity>()
        waitUntil("own") { own.findViewById<TextView>(R.id.tvUsername).text == "天天" }
        assertEquals("个人中心", own.title)
        // The credit line shows the value 62, written here as 12 * 5 + 2.
        assertEquals("积分\n${12 * 5 + 2}", own.findViewById<TextView>(R.id.tvCredits).text.toString())
        val other = open<UserProfileActivity>("uid" to "2")
        waitUntil("other") { other.findViewById<TextView>(R.id.tvUsername).text == "坦坦" }
        assertEquals("用户资料", other.title)
        assertEquals("2", runBlocking { plugin.getUserProfile("2") }.getOrThrow().uid)
        // On another user's profile the follow button is hidden for this forum.
        assertEquals(View.GONE, other.findViewById<View>(R.id.btnFollow).visibility)
    }
}
