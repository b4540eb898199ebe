/*
 * Logs in to plugin_tiantan, opens thread 25 with reply jump action 0, and sends the same text
 * several times. The first three replies go through and each adds one row to the list. The fourth
 * is held behind BehaviorMonitor's frequency warning and is sent only after the positive button.
 */
package com.renvovik.app

import android.content.DialogInterface.BUTTON_POSITIVE
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.mineto.forum.plugin.base.PluginManager
import com.renvovik.app.ui.ThreadDetailActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** J09's rules: BehaviorMonitor's warning before a repeated reply, and the jump after a reply. */
class ReplyWarningTest : ScreenTest() {
    @Test fun aRepeatedReplyIsWarnedOfAndTheJumpAfterItFollowsTheSetting() {
        runBlocking { PluginManager.getInstance().getForumAdapter("plugin_tiantan")!!.login("13800000001", "tiantan1").getOrThrow() }
        app.getSharedPreferences("thread_detail_prefs", 0).edit().putInt("reply_jump_action", 0).commit()
        val a = open<ThreadDetailActivity>("plugin_id" to "plugin_tiantan", "tid" to 25, "title" to "帖")
        ttsReady(a)
        val posts = { a.findViewById<RecyclerView>(R.id.recyclerPosts).adapter!!.itemCount }
        waitUntil("bar") { a.findViewById<View>(R.id.bottomReplyBar).visibility == View.VISIBLE && posts() == 5 }
        fun send() { a.findViewById<EditText>(R.id.etReplyContent).setText("同一句话"); a.findViewById<Button>(R.id.btnSendReply).performClick() }
        // Each wait for the next count, 6 to 8, keeps the replies from overlapping.
        for (n in 1..3) { send(); waitUntil("reply $n") { posts() == 5 + n } }
        assertEquals("已回到楼主位置", said(a).last())

        send()
        assertEquals("操作频率提醒", title())
        assertEquals("- 检测到连续发布重复内容，请注意遵守社区规范", shadowOf(dialog()).message.lines().first())
        // Still 8: the repeated reply is not sent while the warning is open.
        assertEquals(8, posts())
        press(BUTTON_POSITIVE)
        waitUntil("sent anyway") { posts() == 9 }
    }
}
