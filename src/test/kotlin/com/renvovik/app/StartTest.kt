/*
 * Robolectric tests of the main screen's start, its first-run agreement and tutorial dialogs, and
 * its forum long-press menu. The first and third tests call agreed() before opening MainActivity.
 * The agreement test starts without it and reads the app_prefs flags that each dialog button
 * stores. Each test then checks the forum rows and spoken greeting, the dialog titles in timed
 * order, or the intents that the menu items start.
 */
package com.renvovik.app

import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renvovik.app.ui.LoginActivity
import com.renvovik.app.ui.MainActivity
import com.renvovik.app.ui.ThreadListActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowAlertDialog

/** The start (J01), the first-run agreement and tutorial (J02) and the forum long-press menu (J03). */
class StartTest : ScreenTest() {
    /**
     * Both the first and third tests read the rows through this helper; the third finds its row by
     * the shown forum name, not by position.
     */
    private fun forums(a: MainActivity) = a.findViewById<RecyclerView>(R.id.recyclerForums).rows()

    // J01
    @Test fun mainScreenListsTheFourForumsWithTheVersionAndSaysTheCount() {
        agreed()
        val a = open<MainActivity>()
        assertEquals("v1.0.0", a.findViewById<TextView>(R.id.tvVersion).text.toString())
        // Each row is joined as "name：description" with a full-width colon, so one list comparison
        // checks both text views of all four rows in order.
        val rows = forums(a).map { "${it.findViewById<TextView>(R.id.tvForumName).text}：${it.findViewById<TextView>(R.id.tvForumDesc).text}" }
        assertEquals(listOf("爱盲论坛：点击进入，长按退出登录", "帮盲社区：点击进入，长按退出登录",
            "天坦社区：点击进入，长按退出登录", "争渡论坛：需要登录后浏览"), rows)
        ttsReady(a)
        // The spoken greeting is read after ttsReady(a), and its count of four matches the four
        // rows asserted above.
        assertTrue(said(a).contains("论坛广场已启动，共4个社区，长按社区可退出登录"))
    }

    // J02
    @Test fun agreementUntilAcceptedThenTheTutorialOnceFiveSecondsIn() {
        // Mode 0 is Context.MODE_PRIVATE. The same file holds agreement_accepted and
        // tutorial_shown, so the test can see what each button stored.
        val prefs = app.getSharedPreferences("app_prefs", 0)
        val a = open<MainActivity>()
        assertEquals("用户协议与隐私政策", title())
        // Reading the agreement is no acceptance: the page opens and the dialog comes back.
        press(BUTTON_NEUTRAL)
        assertEquals("https://app-site.example/agreement.html", started(a).dataString)
        // The dialog is still showing after the neutral button, and the flag below stays false:
        // only the positive button records acceptance.
        assertTrue(dialog().isShowing)
        assertEquals("用户协议与隐私政策", title())
        assertFalse(prefs.getBoolean("agreement_accepted", false))

        press(BUTTON_POSITIVE)
        assertTrue(prefs.getBoolean("agreement_accepted", false))
        // The tutorial is timed from acceptance. At 4900 ms its title has not appeared; 200 ms
        // more, 5100 ms in all, brings it, so the delay lies between the two.
        later(4900)
        assertNotEquals("使用教程", title())
        later(200)
        assertEquals("使用教程", title())
        press(BUTTON_POSITIVE)
        assertTrue(prefs.getBoolean("tutorial_shown", false))

        // The next start: the security consent of the normal flow, and neither the agreement nor the tutorial.
        open<MainActivity>()
        // 6000 ms passes the tutorial's five-second mark. The dialog shown is the security one, so
        // the stored tutorial_shown flag keeps the tutorial away.
        later(6000)
        assertEquals("安全防护说明", title())
    }

    // J03: the menu and where each item leads; logging in and out is tested per forum.
    @Test fun forumLongPressMenuRoutesAndAsksForLoginBeforeTheUserCenter() {
        agreed()
        val a = open<MainActivity>()
        fun menu() {
            // The latest dialog is noted before the long press, and the wait is for a different
            // one. Each call therefore waits for a fresh menu rather than matching the one just
            // closed.
            val before = ShadowAlertDialog.getLatestAlertDialog()
            forums(a).first { it.findViewById<TextView>(R.id.tvForumName).text == "帮盲社区" }.performLongClick()
            waitUntil("menu") { ShadowAlertDialog.getLatestAlertDialog() !== before }
        }
        menu()
        assertEquals("帮盲社区", title())
        // Logged out, the third item is 登录. ForumTest's shared flow expects 退出登录 in its place once
        // logged in.
        assertEquals(listOf("进入社区", "个人中心", "登录"), items())
        choose("进入社区")
        var i: Intent = started(a)
        assertEquals(ThreadListActivity::class.java.name, i.component!!.className)
        assertEquals("plugin_bangmang", i.getStringExtra("plugin_id"))
        menu(); choose("登录")
        i = started(a)
        assertEquals(LoginActivity::class.java.name, i.component!!.className)
        assertEquals("plugin_bangmang", i.getStringExtra("plugin_id"))
        menu(); choose("个人中心")
        // While logged out, the user center gives a toast naming the forum and starts
        // LoginActivity instead.
        assertEquals("请先登录帮盲社区", toast())
        assertEquals(LoginActivity::class.java.name, startedClass(a))
    }
}
