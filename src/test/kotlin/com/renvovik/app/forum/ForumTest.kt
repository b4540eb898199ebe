package com.renvovik.app.forum

import android.app.Activity
import android.app.AlertDialog
import android.os.SystemClock
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.mineto.forum.plugin.base.PluginManager
import com.renvovik.app.R
import com.renvovik.app.ScreenTest
import com.renvovik.app.ui.LoginActivity
import com.renvovik.app.ui.MainActivity
import com.renvovik.app.ui.ThreadDetailActivity
import com.renvovik.app.ui.ThreadListActivity
import com.renvovik.app.ui.UserProfileActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Helpers of the four forum tests: forum [id]'s plugin, logged out before each test, its screens, lists and dialogs; waits last up to [patience] ms. */
abstract class ForumTest(val id: String, private val account: String, private val password: String, private val patience: Long = 10_000) : ScreenTest() {
    override val pluginId: String get() = id
    val plugin get() = PluginManager.getInstance().getForumAdapter(id)!!

    @Before
    open fun loggedOut() = runBlocking { plugin.logout() }

    fun login() = runBlocking { plugin.login(account, password).getOrThrow() }

    fun await(what: String, done: () -> Boolean) = waitUntil(what, patience, done)

    /** The showing dialog that [what] picks, waited for: the start of the main screen shows dialogs of its own. */
    fun shown(what: (AlertDialog) -> Boolean): AlertDialog {
        var d: AlertDialog? = null
        await("dialog") { d = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().lastOrNull { it.isShowing && runCatching { what(it) }.getOrDefault(false) }; d != null }
        return d!!
    }
    /** Chooses [label] in the showing dialog that lists it. */
    fun pick(label: String) = choose(label, shown { label in items(it) })
    /** Presses the positive button [label] of the showing dialog that has it. */
    fun confirm(label: String) = shown { it.getButton(AlertDialog.BUTTON_POSITIVE)?.text == label }.getButton(AlertDialog.BUTTON_POSITIVE).performClick().also { later(0) }

    fun RecyclerView.count() = adapter!!.itemCount
    /** Lays the list out one screen high and flings it down to its end, as a user's scroll does. */
    fun RecyclerView.scrollToEnd(width: Int = 1080, height: Int = 800) {
        measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        layout(0, 0, width, height)
        scrollBy(0, 1_000_000)
    }
    fun threadList(a: Activity): RecyclerView = a.findViewById(R.id.recyclerThreads)
    fun titles(a: Activity) = threadList(a).rows().mapNotNull { it.findViewById<TextView>(R.id.tvThreadTitle)?.text?.toString() }
    fun postList(a: Activity): RecyclerView = a.findViewById(R.id.recyclerPosts)
    /** The post rows, without the load-more row. */
    fun posts(a: Activity) = postList(a).rows().filter { it.findViewById<View>(R.id.tvFloor) != null }
    fun floor(row: View) = row.findViewById<TextView>(R.id.tvFloor).text.toString()
    fun text(row: View) = row.findViewById<TextView>(R.id.tvPostContent).text.toString()
    fun refresher(a: Activity) = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        .get(a.findViewById(R.id.swipeRefresh)) as SwipeRefreshLayout.OnRefreshListener

    fun listScreen(): ThreadListActivity = open<ThreadListActivity>().also { a -> await("threads") { threadList(a).count() > 0 } }
    fun detail(tid: Any): ThreadDetailActivity = open<ThreadDetailActivity>("tid" to tid, "title" to "帖").also { a ->
        await("posts") { postList(a).count() > 0 }
    }
    /** J08: a finger's tap on the start of the post's content, dispatched through its row as the screen's touch is. */
    fun menuOf(a: Activity, floorLabel: String) {
        val row = posts(a).first { floor(it) == floorLabel }
        val tv = row.findViewById<TextView>(R.id.tvPostContent)
        val layout = tv.layout
        val at = IntArray(2).also(tv::getLocationInWindow)
        val rowAt = IntArray(2).also(row::getLocationInWindow)
        val x = at[0] - rowAt[0] + tv.totalPaddingLeft + 1f
        val y = at[1] - rowAt[1] + tv.totalPaddingTop + layout.getLineBottom(0) / 2f
        val t = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) row.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
        later(0)
    }
    /** J07: taps the one play label in [row]'s content, with [url] known to the player; returns the description the player shows. */
    fun tapPlay(row: View, url: String): String {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(60_000, 0))
        val tv = row.findViewById<TextView>(R.id.tvPostContent)
        (tv.text as Spanned).getSpans(0, tv.text.length, ClickableSpan::class.java).single().onClick(tv)
        return shadowOf(shown { title(it) == "音频播放" }).view.findViewById<TextView>(R.id.tvAudioDesc).text.toString()
    }

    /** J03 on the main screen: the long-press menu of [forumName] asks for login before the user center, opens it once logged in, and logout clears the session. */
    fun forumMenuLogsInOutAndOpensUserCenter(forumName: String) {
        agreed()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val row = { main.findViewById<RecyclerView>(R.id.recyclerForums).rows().first { it.findViewById<TextView>(R.id.tvForumName).text == forumName } }
        row().performLongClick()
        assertEquals(listOf("进入社区", "个人中心", "登录"), items(shown { "登录" in items(it) }))
        pick("个人中心")
        assertEquals("请先登录$forumName", toast())
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        login()
        row().performLongClick()
        shown { "退出登录" in items(it) }
        pick("个人中心")
        assertEquals(UserProfileActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        row().performLongClick()
        pick("退出登录")
        confirm("退出")
        await("logout") { toast() == "已退出$forumName" }
        assertFalse(runBlocking { plugin.isLogin() })
        assertEquals("", plugin.getCurrentUid())
    }

    /** J04: the right account and password log in and close LoginActivity; the register link opens [registerUrl]. */
    fun passwordLoginLogsInAndClosesAndTheRegisterLinkOpensTheSite(registerUrl: String) {
        val a = open<LoginActivity>()
        a.findViewById<EditText>(R.id.etAccount).setText(account)
        a.findViewById<EditText>(R.id.etPassword).setText(password)
        a.findViewById<Button>(R.id.btnLogin).performClick()
        await("login") { toast() == "登录成功" }
        later(1600)
        assertTrue(a.isFinishing)
        assertEquals("1", plugin.getCurrentUid())
        assertTrue(runBlocking { plugin.isLogin() })
        val link = a.findViewById<TextView>(R.id.tvRegister)
        (link.text as Spanned).getSpans(0, link.text.length, ClickableSpan::class.java)[0].onClick(link)
        assertEquals(registerUrl, shadowOf(a).nextStartedActivity.dataString)
    }

    /** J04's mistakes: an empty account is refused with [emptyPrompt], a wrong password shows [failure] and the screen stays; returns the screen. */
    fun loginRefusesAnEmptyFieldAndAWrongPassword(emptyPrompt: String, failure: String): LoginActivity {
        val a = open<LoginActivity>()
        a.findViewById<Button>(R.id.btnLogin).performClick()
        assertEquals(emptyPrompt, toast())
        a.findViewById<EditText>(R.id.etAccount).setText(account)
        a.findViewById<EditText>(R.id.etPassword).setText("wrong")
        a.findViewById<Button>(R.id.btnLogin).performClick()
        await("failure") { toast()?.startsWith("登录失败") == true }
        assertEquals(failure, toast())
        assertFalse(a.isFinishing)
        return a
    }

    /** J05's pull-to-refresh on the list [a]: it reloads until [reloaded], and a second pull within the cooldown is refused without a spinner. */
    fun pullToRefreshReloadsThenWaitsOutItsCooldown(a: Activity, reloaded: () -> Boolean) {
        refresher(a).onRefresh()
        await("reload", reloaded)
        refresher(a).onRefresh()
        assertEquals("操作太频繁，请稍后再试", toast())
        assertFalse(a.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing)
    }

    /** J10 logged out: the list's new-thread button sends the user to LoginActivity first. */
    fun newThreadButtonOpensLoginWhenLoggedOut() {
        val a = listScreen()
        a.findViewById<View>(R.id.fabPost).performClick()
        await("login") { shadowOf(a).peekNextStartedActivity() != null }
        assertEquals(LoginActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }
}
