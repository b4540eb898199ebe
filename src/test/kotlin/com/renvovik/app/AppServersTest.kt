/*
 * Drives the app's screens and managers under Robolectric against the stub app server in
 * StubServers.app. Each test checks two things: what the UI shows (dialogs, toasts, list rows) and
 * what the stub recorded (checks, logs, reports). Before starting a screen, a test reshapes the
 * stub's seeded data or sets flags such as down, since AppTest seeds the stubs anew before each
 * test. Background work is awaited with waitUntil, which idles the main looper until a condition
 * holds. Delayed work is reached with later, which moves the paused looper's clock forward so
 * posts that fall due run.
 */
package com.renvovik.app

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mineto.forum.plugin.base.PluginManager
import com.renvovik.app.core.security.AntiCheatManager
import com.renvovik.app.core.security.PrivacyPolicyManager
import com.renvovik.app.core.util.ConfigManager
import com.renvovik.app.core.util.HotUpdateManager
import com.renvovik.app.core.util.TimeSyncManager
import com.renvovik.app.core.util.UpdateManager
import com.renvovik.app.ui.AboutActivity
import com.renvovik.app.ui.MainActivity
import com.renvovik.app.ui.PostActivity
import com.renvovik.app.ui.VersionHistoryActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.StubServers
import java.time.Duration
import java.time.Instant
import java.time.ZoneId

/** The jobs on the app's own servers (stubs/AppServersStub): J22, J23, J26–J29. */
class AppServersTest : AppTest() {
    /**
     * Read on every use, so each test gets the Application that Robolectric made for it.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Looked up on each use rather than kept, so it follows whatever StubServers.app holds after
     * the per-test seeding.
     */
    private val stub get() = StubServers.app

    /**
     * Advances the main looper's clock by ms and runs what falls due; a plain idle would leave
     * postDelayed work, such as the start checks, unrun.
     */
    private fun later(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Only tracks android.app.AlertDialog, not the appcompat one, so dialogs of that kind must be
     * read through ShadowDialog instead.
     */
    private fun alert(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()
    private fun title(d: AlertDialog?) = d?.let { shadowOf(it).title?.toString() }
    /**
     * Empty rather than null when no dialog exists, so startsWith and contains can be called
     * without null checks.
     */
    private fun message(d: AlertDialog?) = d?.let { shadowOf(it).message?.toString() } ?: ""
    private fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /** MainActivity past the first-run agreement, so that it runs its normal flow. */
    private fun startMain(): MainActivity {
        // commit writes synchronously, so the flag is already stored when MainActivity reads it
        // during setup's create, start and resume.
        app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit().putBoolean("agreement_accepted", true).commit()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    // J22
    @Test fun versionHistoryListsTheAndroidEntriesWithTheirDetailAndShowsTheEmptyState() {
        // The list fills from a background fetch, so its size is only checked after waitUntil sees
        // rows.
        val a = Robolectric.buildActivity(VersionHistoryActivity::class.java).setup().get()
        val list = a.findViewById<RecyclerView>(R.id.recyclerVersionHistory)
        waitUntil("versions") { list.adapter!!.itemCount > 0 }
        // The seeded versions include one entry for Android; the entry whose platform list lacks
        // android is filtered out.
        assertEquals(1, list.adapter!!.itemCount) // the iOS-only entry is left out
        // Robolectric does not lay out a RecyclerView on its own; without this measure and layout
        // pass getChildAt(0) would be null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1080, list.measuredHeight)
        assertEquals("1.0.0  ·  2026-01-10", list.getChildAt(0).findViewById<TextView>(R.id.tvVersionDate).text.toString())
        // A row click opens a dialog holding the title and the numbered change list.
        list.getChildAt(0).performClick()
        assertEquals("首个版本", title(alert()))
        assertEquals("版本：1.0.0\n发布日期：2026-01-10\n\n更新内容：\n1. 四个社区\n2. 语音回复", message(alert()))

        // Dropping every entry that lists android leaves nothing to show, so a new screen must
        // show the empty view and hide the list.
        stub.versions.removeAll { (it["platform"] as List<*>).contains("android") }
        val b = Robolectric.buildActivity(VersionHistoryActivity::class.java).setup().get()
        waitUntil("empty state") { b.findViewById<View>(R.id.tvVersionHistoryEmpty).visibility == View.VISIBLE }
        assertEquals(View.GONE, b.findViewById<View>(R.id.recyclerVersionHistory).visibility)
    }

    // J23
    @Test fun updateCheckShowsANewerAndroidVersionAtStartAndByHandSaysUpToDateOrFailed() {
        // The About screen's manual check toasts its result instead of opening a dialog when
        // nothing is newer.
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        val check = about.findViewById<Button>(R.id.btnAboutCheckUpdate)
        check.performClick()
        waitUntil("up to date") { toast() == "当前已是最新版本 v1.0.0" }
        // The startup check is called directly; the assertNull below only holds because nothing
        // earlier in this test opened an AlertDialog.
        runBlocking { UpdateManager(about).checkOnStartup(about) }
        assertNull(alert()) // at start, an up-to-date app hears nothing
        // With the stub down the request fails, and the manual check reports failure; down is
        // reset so the next fetches answer.
        stub.down = true
        check.performClick()
        waitUntil("failure") { toast() == "检查更新失败，请稍后重试" }
        stub.down = false

        // 2.0.0 is newer but iOS-only, so the dialog must name 1.2.0, the newest Android entry,
        // against the current 1.0.0.
        stub.versions += mapOf("version" to "2.0.0", "title" to "仅 iOS", "platform" to listOf("ios"))
        stub.versions += mapOf("version" to "1.2.0", "title" to "新版", "platform" to listOf("android"), "changes" to listOf("更快"))
        startMain()
        // MainActivity runs its update check after a delay, so two seconds of looper time pass
        // before waiting on the dialog.
        later(2000)
        waitUntil("update dialog") { title(alert()) == "发现新版本" }
        assertEquals("最新版本：1.2.0\n当前版本：1.0.0\n\n新版\n\n更新内容：\n1. 更快", message(alert()))
    }

    // J26
    @Test fun aNewerPrivacyPolicyShowsTheUpdateDialogAndAgreeingStoresIt() {
        val policy = PrivacyPolicyManager.getInstance(app)
        stub.privacyPolicyVersion = "9.0.0"
        startMain()
        later(1000)
        // This dialog is androidx.appcompat's AlertDialog, invisible to ShadowAlertDialog, so it
        // is fetched through ShadowDialog and its title read from the alertTitle view.
        val dialog = { ShadowDialog.getLatestDialog() as? androidx.appcompat.app.AlertDialog }
        waitUntil("policy dialog") { dialog()?.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text == "隐私政策与用户协议更新" }
        dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The click's work runs from the looper, so idling is needed before the stored version and
        // consent can be read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("9.0.0", policy.getLocalVersion())
        assertTrue(policy.hasConsent())
        // checkUpdate gives null once the local version matches the served 9.0.0.
        assertNull(policy.checkUpdate()) // the stored version is no longer behind
    }

    // J27
    @Test fun agreeingToTheSecurityCheckFetchesThePolicyRunsItsChecksReportsAndWarns() {
        // The served policy names one rule, rated high, that this device is made to trip.
        stub.envRules = listOf(mapOf("id" to "developer_mode", "name" to "开发者模式", "level" to "high", "severity" to 3))
        // Turning ADB on makes the developer_mode rule trip on this device.
        Settings.Global.putInt(app.contentResolver, Settings.Global.ADB_ENABLED, 1)
        startMain()
        // Before consent, MainActivity first shows the security notice; agreeing starts the policy
        // fetch, the checks and the reports.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("安全防护说明", title(alert()))
        alert()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // later(100) inside the loop also lets delayed posts run; the title carries the count of
        // server-rated risks, here 1.
        waitUntil("server warning") { later(100); title(alert()) == "安全提醒（共1项）" }
        // single() also asserts that exactly one check result reached the stub.
        assertEquals(mapOf("developer_mode" to true), stub.checks.single()["env_result"])
        // The consent log carries the agreed policy version, followed by the environment log
        // naming the tripped rule.
        assertEquals(listOf("consent" to "agreed:v1.1.1", "environment" to "开发者模式"), stub.logs.map { it["log_type"] to it["log_data"] })
        assertTrue(message(alert()).startsWith("检测到以下设备环境风险：\n\n【高风险】\n- 开发者模式\n"))
        assertTrue(AntiCheatManager.isPrivacyAgreed(app))
    }

    @Test fun localChecksWarnWhenTheServerDoesNotAndDecliningOnlyShowsTheNotice() {
        stub.envRules = listOf(mapOf("id" to "developer_mode", "name" to "开发者模式", "level" to "medium", "severity" to 1))
        Settings.Global.putInt(app.contentResolver, Settings.Global.ADB_ENABLED, 1)
        // Stored consent for policy version 1.1.1 skips the notice, so the check runs as soon as
        // MainActivity starts.
        app.getSharedPreferences("anti_cheat_v2", Context.MODE_PRIVATE).edit()
            .putBoolean("privacy_agreed", true).putString("privacy_version", "1.1.1").commit()
        startMain() // consent given before: the check runs at once
        // The title without a count marks the warning raised by the app's own checks, not the
        // server's.
        waitUntil("local warning") { later(100); title(alert()) == "安全提醒" }
        assertTrue(message(alert()).contains("- 开发者模式"))
        assertEquals(mapOf("developer_mode" to true), stub.checks.single()["env_result"])

        // Clearing the stored consent makes the next MainActivity show the security notice again.
        app.getSharedPreferences("anti_cheat_v2", Context.MODE_PRIVATE).edit().clear().commit()
        startMain()
        shadowOf(Looper.getMainLooper()).idle()
        // Declining shows only a notice dialog and logs the decline with the policy version.
        alert()!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        later(300)
        assertEquals("提示", title(alert()))
        waitUntil("decline logged") { stub.logs.any { it["log_data"] == "declined:v1.1.1" } }
        // Still the single check from the first start: declining runs no check.
        assertEquals(1, stub.checks.size)
        assertFalse(AntiCheatManager.isPrivacyAgreed(app))
    }

    @Test fun postActionsAreReported() {
        // The reply needs a logged-in forum account; getOrThrow fails the test if login fails.
        runBlocking { PluginManager.getInstance().getForumAdapter("plugin_tiantan")!!.login("13800000001", "tiantan1").getOrThrow() }
        val intent = android.content.Intent(app, PostActivity::class.java)
            .putExtra("plugin_id", "plugin_tiantan").putExtra("is_reply", true).putExtra("tid", "25")
        val a = Robolectric.buildActivity(PostActivity::class.java, intent).setup().get()
        a.findViewById<EditText>(R.id.etContent).setText("说得好")
        a.findViewById<Button>(R.id.btnSubmit).performClick()
        // A reply sends two reports, one as it is posted and one on success, each carrying the
        // text and the forum's plugin id.
        waitUntil("reports") { stub.reports.size == 2 }
        assertEquals(setOf("post", "post_success"), stub.reports.map { it["event_type"] }.toSet())
        assertTrue(stub.reports.all { it["content"] == "说得好" && it["community"] == "plugin_tiantan" })
    }

    // J28
    @Test fun remoteConfigAndTheHotUpdateManifestAreCachedOnlyWhenNewer() = runBlocking {
        // These calls make sure version 1 is cached whether or not the startup fetch has answered;
        // their results are ignored.
        ConfigManager.fetchRemoteConfig(); HotUpdateManager.fetch() // the start's own fetch may not have answered yet
        assertEquals(1, ConfigManager.getLocalConfig()!!.getInt("version"))
        assertEquals("https://bbs.tatans.cn", ConfigManager.getBaseUrl("plugin_tiantan"))
        assertEquals(1, HotUpdateManager.manifestVersion())
        // Fetching the same version again caches nothing and returns false.
        assertFalse(ConfigManager.fetchRemoteConfig())
        assertFalse(HotUpdateManager.fetch())
        // Raising both served versions to 2 makes the next fetches return true and store the new
        // data.
        stub.configVersion = 2; stub.hotUpdateVersion = 2
        assertTrue(ConfigManager.fetchRemoteConfig())
        assertTrue(HotUpdateManager.fetch())
        assertEquals(2, ConfigManager.getLocalConfig()!!.getInt("version"))
        assertEquals(2, app.getSharedPreferences("hot_update", Context.MODE_PRIVATE).getInt("manifest_version", 0))
        // True against a default of false, so the value comes from the version 2 manifest.
        assertTrue(HotUpdateManager.featureEnabled("voice_reply", false))
    }

    // J29
    @Test fun timeSyncTakesTheOffsetFromTheServersClockAndKeepsTheLastOneWithoutAnAnswer() = runBlocking {
        val prefs = app.getSharedPreferences("time_sync", Context.MODE_PRIVATE)
        // Waits for the startup sync to write its offset, so it cannot overwrite the values this
        // test stores next.
        waitUntil("the start's sync") { prefs.contains("offset_ms") }
        // The hour in Asia/Shanghai at this machine's time shifted by offset.
        fun chinaHour(offset: Long) = Instant.now().plusMillis(offset).atZone(ZoneId.of("Asia/Shanghai")).hour
        // Samples the expected hour before and after sync and accepts either, so crossing an hour
        // boundary during the call does not fail the test.
        suspend fun syncGives(offset: Long): Boolean {
            val before = chinaHour(offset)
            TimeSyncManager.sync()
            return TimeSyncManager.syncedHour in setOf(before, chinaHour(offset))
        }
        // 8 × 3,600,000 = 28,800,000 ms.
        val eightHours = 8 * 3_600_000L
        prefs.edit().putLong("offset_ms", eightHours).commit()
        // init reads back the stored offset, as a new start would.
        TimeSyncManager.init(app) // a start that finds the offset an earlier sync left
        stub.down = true
        // With the server down, sync keeps the eight-hour offset, and syncedHour still follows it.
        assertTrue(syncGives(eightHours))
        assertEquals(eightHours, prefs.getLong("offset_ms", 0))
        stub.down = false
        assertTrue(syncGives(0))
        // The stub answers with this machine's clock, so the new offset stays within 5 seconds of
        // zero.
        assertTrue(Math.abs(prefs.getLong("offset_ms", eightHours)) < 5_000) // the server's clock is this machine's
    }
}
