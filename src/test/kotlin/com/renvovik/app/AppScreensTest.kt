/*
 * Each test drives one of the app's own screens through the ScreenTest harness, clicking views and
 * answering dialogs. It then checks the shown rows, started intents, toasts, spoken text and
 * stored state. State is seeded through the app's managers or SharedPreferences before a screen
 * opens. The settings test follows each setting from the screen that stores it to the code that
 * reads it, such as VoiceRecorder, PostActivity, ThreadDetailActivity and a forum adapter. Because
 * that test switches the global night mode, it empties AppCompat's list of live screens before and
 * after the switch.
 */
package com.renvovik.app

import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.content.res.Configuration
import android.os.Environment
import android.os.Vibrator
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.recyclerview.widget.RecyclerView
import com.mineto.forum.plugin.base.PluginManager
import com.mineto.forum.plugin.base.util.TailManager
import com.renvovik.app.core.util.BlockManager
import com.renvovik.app.core.util.HistoryManager
import com.renvovik.app.core.util.VoiceRecorder
import com.renvovik.app.ui.AboutActivity
import com.renvovik.app.ui.BlacklistActivity
import com.renvovik.app.ui.DonateActivity
import com.renvovik.app.ui.HistoryActivity
import com.renvovik.app.ui.MainActivity
import com.renvovik.app.ui.NotificationActivity
import com.renvovik.app.ui.PostActivity
import com.renvovik.app.ui.SettingsActivity
import com.renvovik.app.ui.ThreadDetailActivity
import com.renvovik.app.ui.VersionHistoryActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.StubServers
import java.io.File

/** The app's own screens: history (J18), blacklist (J19), settings (J20), about (J21), notices (J24), donate (J25). */
class AppScreensTest : ScreenTest() {
    /**
     * Casts the found view to the type the caller asks for, as in v<Button>(id).
     */
    private fun <T : View> View.v(id: Int): T = findViewById(id)
    private fun text(v: View, id: Int) = v.v<TextView>(id).text.toString()
    /** AppCompat recreates each screen it still holds when the night mode changes; those of earlier tests went with them. */
    private fun forgetOpenScreens() = (AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates").apply { isAccessible = true }.get(null) as MutableCollection<*>).clear()

    // J18
    @Test fun historyListsNewestFirstOpensRemovesAndClears() {
        // The older record is made first; the list is expected to show the later one on top.
        HistoryManager.record("plugin_tiantan", "7", "旧帖", "天天")
        // The pause keeps the two records from being made in the same millisecond.
        Thread.sleep(5)
        HistoryManager.record("plugin_zhengdu", "9", "新帖", "坦坦")
        val a = open<HistoryActivity>()
        val list = a.findViewById<RecyclerView>(R.id.recyclerHistory)
        assertEquals(listOf("新帖", "旧帖"), list.rows().map { text(it, R.id.tvHistoryTitle) })
        // The meta line of the older row must be the community label for plugin_tiantan, the
        // author passed to record, then a Chinese-style date and a two-digit time.
        assertTrue(text(list.rows()[1], R.id.tvHistoryMeta).matches(Regex("天坦社区 · 天天 · \\d{4}年\\d{1,2}月\\d{1,2}日 \\d\\d:\\d\\d")))
        list.rows()[0].performClick()
        // Clicking the newest row must start ThreadDetailActivity carrying that record's plugin
        // id, tid and title.
        val i = started(a)
        assertEquals(ThreadDetailActivity::class.java.name, i.component!!.className)
        assertEquals(listOf("plugin_zhengdu", "9", "新帖"), listOf("plugin_id", "tid", "title").map { i.getStringExtra(it) })

        // A long click on the older row asks to delete it, and confirming leaves only the newer
        // one.
        list.rows()[1].performLongClick()
        assertEquals("删除这条历史", title())
        press(BUTTON_POSITIVE)
        assertEquals(listOf("新帖"), list.rows().map { text(it, R.id.tvHistoryTitle) })
        a.findViewById<Button>(R.id.btnClearHistory).performClick()
        // The count in the question is the one record still left.
        assertEquals("确定清空全部1条浏览记录吗？此操作不可恢复。", shadowOf(dialog()).message.toString())
        press(BUTTON_POSITIVE)
        assertTrue(HistoryManager.getAll().isEmpty())
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tvHistoryEmpty).visibility)
        assertEquals(View.GONE, list.visibility)
        // Clearing an empty history asks nothing and says so.
        val shown = dialog()
        a.findViewById<Button>(R.id.btnClearHistory).performClick()
        // The same dialog object before and after the click shows that no new dialog opened.
        assertTrue(shown === dialog())
        ttsReady(a)
        assertEquals("浏览历史为空", said(a).last())
    }

    // J19
    @Test fun blacklistListsBlockedUsersAndUnblocks() {
        BlockManager.block("plugin_tiantan", "2", "坦坦")
        val a = open<BlacklistActivity>()
        val list = a.findViewById<RecyclerView>(R.id.recyclerBlacklist)
        // A row reads as the user's name followed by the community label in Chinese parentheses.
        assertEquals(listOf("坦坦（天坦社区）"), list.rows().map { text(it, R.id.tvBlockInfo) })
        // Cancelling keeps the block.
        list.rows()[0].v<Button>(R.id.btnUnblock).performClick()
        // Cancelling the question must leave the block in BlockManager.
        press(BUTTON_NEGATIVE)
        assertTrue(BlockManager.isBlocked("plugin_tiantan", "2"))
        list.rows()[0].v<Button>(R.id.btnUnblock).performClick()
        assertEquals("解除屏蔽", title())
        press(BUTTON_POSITIVE)
        assertFalse(BlockManager.isBlocked("plugin_tiantan", "2"))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tvBlacklistEmpty).visibility)
        assertEquals(View.GONE, list.visibility)
        // Users blocked by name alone each stay listed, and unblocking one keeps the other.
        BlockManager.block("plugin_zhengdu", "", "甲")
        BlockManager.block("plugin_zhengdu", "", "乙")
        val b = open<BlacklistActivity>().findViewById<RecyclerView>(R.id.recyclerBlacklist)
        // Both name-only blocks stay listed as separate rows, in the order asserted.
        assertEquals(listOf("乙（争渡论坛）", "甲（争渡论坛）"), b.rows().map { text(it, R.id.tvBlockInfo) })
        b.rows()[0].v<Button>(R.id.btnUnblock).performClick()
        press(BUTTON_POSITIVE)
        // Unblocking the first row removes only 乙, so name-only entries are kept apart by name.
        assertEquals(listOf("甲（争渡论坛）"), b.rows().map { text(it, R.id.tvBlockInfo) })
    }

    // J20: each switch and choice, stored and read where the app reads it.
    @Test fun settingsAreStoredAndActWhereTheyAreRead() {
        val s = open<SettingsActivity>()
        val detailPrefs = app.getSharedPreferences("thread_detail_prefs", Context.MODE_PRIVATE)
        val vibrator = app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        // VoiceRecorder.vibrate reads vibration_enabled from app_settings, so this checks that the
        // switch stores that key. The first click turns it off and the second turns it on again.
        s.findViewById<Switch>(R.id.switchVibration).performClick()
        VoiceRecorder(app).vibrate()
        assertFalse(shadowOf(vibrator).isVibrating)
        s.findViewById<Switch>(R.id.switchVibration).performClick()
        VoiceRecorder(app).vibrate()
        assertTrue(shadowOf(vibrator).isVibrating)

        // Only a key-down Enter is sent to the content field.
        val enter = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)
        val post = open<PostActivity>("plugin_id" to "plugin_tiantan", "is_reply" to true, "tid" to 25)
        post.findViewById<EditText>(R.id.etContent).dispatchKeyEvent(enter)
        // Before the switch is clicked, Enter in the post field gives no toast.
        assertNull(toast())
        s.findViewById<Switch>(R.id.switchEnterSend).performClick()
        post.findViewById<EditText>(R.id.etContent).dispatchKeyEvent(enter)
        // With Enter-to-send on, Enter tries to send the empty field and is refused with a toast.
        assertEquals("请输入内容", toast())

        // With this switch clicked, the stored position below must not be announced as restored.
        s.findViewById<Switch>(R.id.switchPositionMemory).performClick()
        s.findViewById<Button>(R.id.btnReplyJump).performClick()
        choose("回到楼主位置")
        assertEquals("回帖后跳转方式：回到楼主位置", s.findViewById<Button>(R.id.btnReplyJump).text.toString())
        // The key joins the plugin id and thread id, and stores a position in thread 25.
        detailPrefs.edit().putInt("pos_plugin_tiantan_25", 2).commit()
        val detail = open<ThreadDetailActivity>("plugin_id" to "plugin_tiantan", "tid" to 25, "title" to "帖")
        ttsReady(detail)
        // Waits for more than two items so that the stored position 2 exists in the list.
        waitUntil("posts") { detail.findViewById<RecyclerView>(R.id.recyclerPosts).adapter!!.itemCount > 2 }
        assertFalse(said(detail).contains("已恢复到上次浏览位置"))
        detail.performReplyJump()
        // The announcement matches the jump option chosen in settings.
        assertEquals("已回到楼主位置", said(detail).last())
        detail.findViewById<EditText>(R.id.etReplyContent).dispatchKeyEvent(enter)
        // The Enter-to-send switch from above also applies to the reply field of the thread
        // screen.
        assertEquals("请输入回复内容", toast())

        // The tail: the saved text and link go with the next reply; "恢复默认" brings the default back.
        s.findViewById<Button>(R.id.btnTailConfig).performClick()
        // The tail dialog's view holds the text field first and the link field second.
        val fields = shadowOf(dialog()).view as LinearLayout
        (fields.getChildAt(0) as EditText).setText("我的尾巴")
        (fields.getChildAt(1) as EditText).setText("https://tail.example/me")
        press(BUTTON_POSITIVE)
        val tiantan = PluginManager.getInstance().getForumAdapter("plugin_tiantan")!!
        // Logs in to the stub forum with its test account and replies to thread 25 through the
        // plugin adapter directly.
        runBlocking { tiantan.login("13800000001", "tiantan1").getOrThrow(); tiantan.replyThread("25", "好帖").getOrThrow() }
        // The stub server's latest comment must carry the saved tail as an HTML link.
        assertTrue(StubServers.tiantan.comments.values.last().content.contains("<a href=\"https://tail.example/me\">我的尾巴</a>"))
        s.findViewById<Button>(R.id.btnTailConfig).performClick()
        press(BUTTON_NEUTRAL)
        // After the neutral button, the tail text is back to its default.
        assertEquals("本帖来自论坛广场APP", TailManager.tailText())

        s.findViewById<Button>(R.id.btnCheckUpdate).performClick()
        // This toast comes from UpdateManager's manual not-newer branch. The stub version list
        // must therefore offer no Android entry newer than 1.0.0.
        waitUntil("update check") { toast() == "当前已是最新版本 v1.0.0" }
        s.findViewById<Button>(R.id.btnAbout).performClick()
        assertEquals(AboutActivity::class.java.name, startedClass(s))
        s.findViewById<Button>(R.id.btnBlacklist).performClick()
        assertEquals(BlacklistActivity::class.java.name, startedClass(s))

        forgetOpenScreens()
        s.findViewById<Switch>(R.id.switchDarkMode).performClick()
        // The switch sets the process-wide default night mode.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        val next = open<SettingsActivity>()
        // A screen opened afterwards must get night-mode resources.
        assertEquals(Configuration.UI_MODE_NIGHT_YES, next.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK)
        assertTrue(next.findViewById<Switch>(R.id.switchDarkMode).isChecked)
        next.findViewById<Button>(R.id.btnBack).performClick()
        assertTrue(next.isFinishing)
        // Cleared again after the night mode change, so that later tests don't have this test's
        // screens recreated.
        forgetOpenScreens()
    }

    // J21
    @Test fun aboutShowsTheVersionChecksAndOpensHistoryAndPages() {
        val a = open<AboutActivity>()
        // The version text is "v" plus the installed version name.
        assertEquals("v1.0.0", a.findViewById<TextView>(R.id.tvAboutVersion).text.toString())
        a.findViewById<Button>(R.id.btnViewVersionHistory).performClick()
        assertEquals(VersionHistoryActivity::class.java.name, startedClass(a))
        val pages = listOf(R.id.btnPrivacy, R.id.btnAgreement, R.id.btnOfficialWebsite).map {
            a.findViewById<Button>(it).performClick()
            started(a).let { i -> "${i.action} ${i.dataString}" }
        }
        // Each page button must start an ACTION_VIEW intent for its link.
        assertEquals(listOf("privacy.html", "agreement.html", "").map { "${Intent.ACTION_VIEW} https://app-site.example/$it" }, pages)
        a.findViewById<Button>(R.id.btnAboutCheckUpdate).performClick()
        waitUntil("update check") { toast() == "当前已是最新版本 v1.0.0" }
        a.findViewById<Button>(R.id.btnGuide).performClick()
        assertEquals(MainActivity.TUTORIAL_TEXT, shadowOf(dialog()).message)
        a.findViewById<Button>(R.id.btnContactQQ).performClick()
        // With no QQ installed, the button has to say so in a toast.
        assertEquals("未检测到QQ，请先安装", toast())
        a.findViewById<Button>(R.id.btnCopyName).performClick()
        // The copied text is the app_name string.
        assertEquals("论坛广场", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        // The QR image is decoded on a background thread, so the test waits for it before saving.
        waitUntil("QR code") { a.findViewById<ImageView>(R.id.ivQrcode).drawable != null }
        a.findViewById<Button>(R.id.btnSaveQrcode).performClick()
        // Saving writes a non-empty file into the public Downloads folder.
        assertTrue(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "qrcode.png").length() > 0)
    }

    // J24: no forum serves notices yet, so the empty list, its routes, marking read and the badge.
    @Test fun noticeCenterShowsItsEmptyStateRefreshesMarksReadAndCloses() {
        val prefs = app.getSharedPreferences("notification_check_prefs", Context.MODE_PRIVATE)
        // Seeds an unread state that the load must clear.
        prefs.edit().putInt("unread_count", 3).putBoolean("has_unread", true).commit()
        val n = open<NotificationActivity>()
        ttsReady(n)
        waitUntil("empty state") { n.findViewById<View>(R.id.tvNotifEmpty).visibility == View.VISIBLE }
        assertEquals(View.GONE, n.findViewById<View>(R.id.recyclerNotifs).visibility)
        // markAllRead has reset both stored keys.
        assertEquals(0, prefs.getInt("unread_count", -1))
        assertFalse(prefs.getBoolean("has_unread", true))
        val before = said(n).size
        n.findViewById<Button>(R.id.btnNotifRefresh).performClick()
        // Only the announcements made after the refresh click are compared: the loading message,
        // then the empty result.
        waitUntil("reload") { said(n).drop(before) == listOf("正在加载消息", "暂无消息") }
        n.findViewById<Button>(R.id.btnNotifBack).performClick()
        assertTrue(n.isFinishing)
        // Every screen's badge is set by NotificationCheckManager through RenvoVikApp's lifecycle callbacks.
        agreed()
        val main = open<MainActivity>()
        assertEquals("社区消息中心，查看各社区的消息汇总", main.findViewById<Button>(R.id.btnNotifications).contentDescription)
        // The unread state was cleared above, so the badge stays hidden.
        assertEquals(View.GONE, main.findViewById<View>(R.id.badgeNotifications).visibility)
        main.findViewById<Button>(R.id.btnNotifications).performClick()
        assertEquals(NotificationActivity::class.java.name, startedClass(main))
    }

    // J25
    @Test fun donateShowsBothImagesSavesToDownloadsAndSaysWhenAnAppIsMissing() {
        val a = open<DonateActivity>()
        // Both images load in the background, so the test waits until both views have a drawable.
        waitUntil("images") { listOf(R.id.ivWechatQr, R.id.ivAlipayQr).all { a.findViewById<ImageView>(it).drawable != null } }
        a.findViewById<Button>(R.id.btnSaveAlipay).performClick()
        // The save toast names the file written to Downloads.
        assertEquals("已保存到下载文件夹：alipay_reward.jpg", toast())
        assertTrue(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "alipay_reward.jpg").length() > 0)
        a.findViewById<Button>(R.id.btnOpenWechat).performClick()
        assertEquals("未检测到微信，请先安装", toast())
        a.findViewById<Button>(R.id.btnOpenAlipay).performClick()
        assertEquals("未检测到支付宝，请先安装", toast())
        // Three toasts in all, the save and two missing apps, so loading the images showed none.
        assertEquals(3, ShadowToast.shownToastCount())
    }
}
