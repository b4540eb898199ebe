/*
 * Tests how audio and link tags get into the post editor and the thread reply bar. Picked or
 * recorded audio is uploaded to the stub app server, and a file is played through AudioPlayer's
 * dialog. Dialogs are driven through shadows: choose clicks a list item, fill types into the
 * dialog's EditTexts in order, and ok presses the positive button, then idles the looper so the
 * follow-up runs. Robolectric's recorder writes nothing, so speakInto puts the test bytes at the
 * recorder's output file by reflection. Uploads are checked through stub.uploads, keyed by upload
 * number, against those bytes.
 */
package com.renvovik.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.Vibrator
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import com.mineto.forum.plugin.base.PluginManager
import com.renvovik.app.core.util.AudioPlayer
import com.renvovik.app.core.util.RecordingService
import com.renvovik.app.core.util.VoiceRecorder
import com.renvovik.app.ui.PostActivity
import com.renvovik.app.ui.ThreadDetailActivity
import com.renvovik.app.ui.VoiceRecordActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import stubs.AppServersStub
import stubs.StubServers
import java.io.File
import java.time.Duration

/** The audio jobs J14–J17 on 天坦社区's tags, with uploads to stubs/AppServersStub (files.example, uploads.example). */
class AudioTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    private val stub get() = StubServers.app
    /**
     * 3000 bytes of a fixed pattern, written into picked and recorded files and compared with what
     * the stub received.
     */
    private val bytes = ByteArray(3000) { (it * 7).toByte() }

    private fun later(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Declared non-null, so a call before any dialog has shown fails at once with a null error.
     */
    private fun alert(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
    private fun titled(t: String) = shadowOf(alert()).title == t
    /**
     * Idling after the click runs the listener's follow-up, such as a toast or the next dialog.
     */
    private fun ok() { alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); shadowOf(Looper.getMainLooper()).idle() }
    private fun choose(i: Int) = shadowOf(alert()).clickOnItem(i)
    /** Types [texts] into the dialog's fields, in order. */
    private fun fill(vararg texts: String) {
        val v = shadowOf(alert()).view
        // Takes either a lone EditText or the direct EditText children of the dialog's view;
        // nested fields are not found, and passing more texts than fields throws.
        val fields = if (v is EditText) listOf(v) else (0 until (v as ViewGroup).childCount).map { v.getChildAt(it) }.filterIsInstance<EditText>()
        texts.forEachIndexed { i, t -> fields[i].setText(t) }
    }
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    private inline fun <reified T : Activity> open(vararg extras: Pair<String, String>): T {
        // Every screen opened here gets the plugin_tiantan forum; the extras are added as strings.
        val intent = Intent(app, T::class.java).putExtra("plugin_id", "plugin_tiantan")
        for ((k, v) in extras) intent.putExtra(k, v)
        return Robolectric.buildActivity(T::class.java, intent).setup().get()
    }
    private fun detail(): ThreadDetailActivity {
        // Logs in first, failing the test if login fails, then opens thread 25.
        runBlocking { PluginManager.getInstance().getForumAdapter("plugin_tiantan")!!.login("13800000001", "tiantan1").getOrThrow() }
        return open("tid" to "25", "title" to "帖")
    }
    /** Answers the file picker that [a] started with a local file of [bytes]. */
    private fun pick(a: Activity, name: String) {
        val file = File(app.filesDir, name).apply { writeBytes(bytes) }
        // Consumes the activity's pending start-for-result and answers it with a file Uri, as a
        // picker would.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }
    /** Robolectric's MediaRecorder writes nothing: the test puts the sound at the recorder's output path. */
    private fun speakInto(recorder: VoiceRecorder) =
        (VoiceRecorder::class.java.getDeclaredField("outFile").apply { isAccessible = true }.get(recorder) as File).writeBytes(bytes)

    // J14
    @Test fun theLinkAndAudioLinkDialogsInsertTheForumsTags() {
        val post = open<PostActivity>()
        post.findViewById<Button>(R.id.btnInsertLink).performClick()
        // The link dialog takes the address, then the text.
        fill("https://app-site.example/", "官网"); ok()
        post.findViewById<Button>(R.id.btnInsertAudio).performClick()
        choose(0)
        fill("https://files.example/files/1/song.mp3"); ok()
        // Without a description nothing is inserted and a toast asks for both fields, so the menu
        // is opened again.
        assertEquals("音频地址和描述都必须填写", ShadowToast.getTextOfLatestToast())
        post.findViewById<Button>(R.id.btnInsertAudio).performClick()
        choose(0)
        fill("https://files.example/files/1/song.mp3", "歌曲"); ok()
        assertEquals("<a href=\"https://app-site.example/\">官网</a><audio src=\"https://files.example/files/1/song.mp3\">歌曲</audio>", text(post, R.id.etContent))

        val d = detail()
        d.findViewById<View>(R.id.btnAddMedia).performClick()
        // In the reply bar's menu, item 2 is the link entry; items 0 and then 1 reach audio by
        // address.
        choose(2)
        fill("https://app-site.example/"); ok() // no text: the link shows its address
        d.findViewById<View>(R.id.btnAddMedia).performClick()
        choose(0); choose(1)
        fill("https://files.example/files/1/song.mp3"); ok() // no name: "音频"
        assertEquals("<a href=\"https://app-site.example/\">https://app-site.example/</a><audio src=\"https://files.example/files/1/song.mp3\">音频</audio>",
            text(d, R.id.etReplyContent))
    }

    // J15
    @Test fun aLocalAudioFileIsUploadedAndInsertedAsTheForumsAudioTag() {
        val post = open<PostActivity>()
        post.findViewById<Button>(R.id.btnInsertAudio).performClick()
        choose(1)
        // A non-ASCII file name ends up percent-encoded as UTF-8 in the inserted link.
        pick(post, "钢琴小品.mp3")
        waitUntil("name dialog") { titled("音频名称") }
        // An empty name only shows a toast; the name dialog stays open and keeps the uploaded
        // link.
        ok() // no name: the dialog asks again and keeps the uploaded link
        assertEquals("请输入音频名称", ShadowToast.getTextOfLatestToast())
        assertTrue(alert().isShowing && titled("音频名称"))
        fill("雨声"); ok()
        assertEquals("<audio src=\"https://files.example/files/1/%E9%92%A2%E7%90%B4%E5%B0%8F%E5%93%81.mp3\">雨声</audio>", text(post, R.id.etContent))
        // The first upload is stored as "1"; the token the editor sent is checked as the stub
        // recorded it.
        assertEquals("UPLOAD_TOKEN_PLACEHOLDER", stub.uploads["1"]!!.token)
        assertArrayEquals(bytes, stub.uploads["1"]!!.data)

        // The reply bar's local pick runs with the audio-read permission already granted.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        val d = detail()
        d.findViewById<View>(R.id.btnAddMedia).performClick()
        choose(0); choose(0)
        pick(d, "wind.mp3")
        // Here the upload first shows the generated link, and a name dialog follows after ok.
        waitUntil("link dialog") { titled("音频链接已生成") }
        ok()
        fill("风声"); ok()
        assertEquals("<audio src=\"https://uploads.example/files/2/wind.mp3\">风声</audio>", text(d, R.id.etReplyContent))
        // The reply bar's upload uses its own host and token, different from the post editor's.
        assertEquals("YOUR_UPLOAD_TOKEN", stub.uploads["2"]!!.token)
        assertArrayEquals(bytes, stub.uploads["2"]!!.data)
    }

    // J16
    @Test fun theVoiceRecordScreenDropsAShortRecordingAndReturnsAnUploadedOneToTheReplyBar() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val settings = app.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
        val d = detail()
        d.findViewById<View>(R.id.btnAddMedia).performClick()
        choose(1)
        // Menu item 1 starts VoiceRecordActivity for result; the test builds that activity from
        // the same intent.
        val started = shadowOf(d).nextStartedActivityForResult
        val rec = Robolectric.buildActivity(VoiceRecordActivity::class.java, started.intent).setup().get()
        val button = rec.findViewById<Button>(R.id.btnVoiceRecord)

        settings.edit().putBoolean("vibration_enabled", false).commit()
        button.performClick()
        // With vibration turned off in app_settings, starting to record does not vibrate.
        assertFalse(vibrator.isVibrating)
        button.performClick()
        // Stopping at once falls under the minimum length, so the recording is dropped and nothing
        // is uploaded.
        assertEquals("录音时间太短，已取消", text(rec, R.id.tvVoiceStatus))
        assertTrue(stub.uploads.isEmpty())

        settings.edit().putBoolean("vibration_enabled", true).commit()
        button.performClick()
        assertTrue(vibrator.isVibrating)
        speakInto(RecordingService.obtain(rec))
        // Real time must pass so the recording lasts at least one second.
        Thread.sleep(1100)
        button.performClick()
        // The screen finishes only after the upload returns, putting the link and name in its
        // result.
        waitUntil("upload") { rec.isFinishing }
        val result = shadowOf(rec).resultIntent
        val url = result.getStringExtra("audio_url")!!
        val name = result.getStringExtra("audio_name")!!
        assertTrue(url, url.startsWith("https://uploads.example/files/1/voice_") && url.endsWith(".m4a"))
        // The name carries the length in seconds, one digit from 1 to 9.
        assertTrue(name, name.matches(Regex("录音[1-9]秒")))
        assertArrayEquals(bytes, stub.uploads["1"]!!.data)
        // Hands the result back to the thread screen, which inserts the audio tag into the reply
        // bar.
        shadowOf(d).receiveResult(started.intent, shadowOf(rec).resultCode, result)
        assertEquals("<audio src=\"$url\">$name</audio>", text(d, R.id.etReplyContent))
    }

    @Test fun holdToTalkInPostActivityShowsTheTipsFirstThenUploadsAndInserts() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val post = open<PostActivity>()
        val hold = post.findViewById<Button>(R.id.btnHoldToTalk)
        // Touch events at x 500, y 0, sent straight to the button.
        fun touch(action: Int) = hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 500f, 0f, 0))
        touch(MotionEvent.ACTION_DOWN)
        // The first press shows the usage tips instead of recording; the press after it records.
        assertTrue(titled("语音功能使用说明"))
        touch(MotionEvent.ACTION_UP)
        touch(MotionEvent.ACTION_DOWN)
        speakInto(PostActivity::class.java.getDeclaredField("recorder").apply { isAccessible = true }.get(post) as VoiceRecorder)
        Thread.sleep(1100)
        touch(MotionEvent.ACTION_UP)
        waitUntil("insert") { text(post, R.id.etContent).isNotEmpty() }
        val up = stub.uploads["1"]!!
        assertTrue(up.name, up.name.matches(Regex("voice_\\d+\\.m4a")))
        // In the post editor the upload goes to the files host, and the tag names the clip with
        // its length in seconds.
        assertTrue(text(post, R.id.etContent).matches(Regex("<audio src=\"https://files.example/files/1/voice_\\d+\\.m4a\">语音消息[1-9]秒</audio>")))
    }

    // J17
    @Test fun theAudioPlayerPlaysPausesSeeksAndStopsAnUploadedFile() {
        // Seeds upload 1 so the stub serves the file at this address.
        stub.uploads["1"] = AppServersStub.Upload("song.mp3", "audio/mpeg", bytes, "UPLOAD_TOKEN_PLACEHOLDER")
        val url = "https://files.example/files/1/song.mp3"
        // Gives the shadow player a 185,000 ms duration with no preparation delay, shown as 03:05.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(185_000, 0))
        val a = open<PostActivity>()
        AudioPlayer.play(a, url, "歌曲")
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = alert()
        val v = shadowOf(dialog).view
        fun shown(id: Int) = v.findViewById<TextView>(id).text.toString()
        // While playing, the button offers pause.
        assertEquals(listOf("歌曲", "03:05", "暂停"), listOf(shown(R.id.tvAudioDesc), shown(R.id.tvTotalTime), shown(R.id.btnPlayPause)))
        later(1500)
        // After 1.5 s the shown time rounds down to whole seconds.
        assertEquals("00:01", shown(R.id.tvCurrentTime))
        v.findViewById<Button>(R.id.btnPlayPause).performClick()
        later(2000)
        // While paused, two more seconds leave the time at 00:01, and the button offers play
        // again.
        assertEquals(listOf("00:01", "播放"), listOf(shown(R.id.tvCurrentTime), shown(R.id.btnPlayPause)))
        val bar = v.findViewById<SeekBar>(R.id.seekAudio)
        val drag = shadowOf(bar).onSeekBarChangeListener
        // Simulates a drag: start tracking, move to 60,000 ms, stop tracking, which seeks the
        // player.
        drag.onStartTrackingTouch(bar); bar.progress = 60_000; drag.onStopTrackingTouch(bar)
        v.findViewById<Button>(R.id.btnPlayPause).performClick()
        later(1000)
        // After resuming at 60 s, one more second shows 01:01.
        assertEquals("01:01", shown(R.id.tvCurrentTime))
        v.findViewById<Button>(R.id.btnStop).performClick()
        // Stop also dismisses the player dialog.
        assertFalse(dialog.isShowing)
    }
}
