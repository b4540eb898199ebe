/*
 * Lets the user compose a new thread, a reply, or an edit of either, and sends it through the
 * forum adapter that PluginManager returns for the plugin id. Intent extras choose the mode and
 * prefill the fields. A forum and type picker runs only for non-reply screens. Audio can be added
 * as a typed link, a picked local file, or a voice clip. Clips are recorded either by holding a
 * button (up to 60 s) or by tapping to start and stop (up to 5 min); recordMode and two
 * self-reposting timer runnables on mainHandler keep the two styles apart. Each finished file is
 * uploaded, and the returned URL is inserted into the content at the cursor.
 */
package com.renvovik.app.ui

import android.Manifest
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.mineto.forum.plugin.base.PluginManager
import com.mineto.forum.plugin.base.model.ForumInfo
import com.mineto.forum.plugin.base.model.ForumType
import com.renvovik.app.R
import com.renvovik.app.core.base.BaseActivity
import com.renvovik.app.core.security.AntiCheatManager
import com.renvovik.app.core.security.BehaviorMonitor
import com.renvovik.app.core.util.TimeSyncManager
import com.renvovik.app.core.util.VoiceRecorder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The two flags isReply and isEdit give four modes: new thread, new reply, edit thread and edit
 * reply. Validation in submit() and the call chosen in doSubmit() both branch on this pair.
 */
class PostActivity : BaseActivity() {
    private lateinit var pluginId: String
    private var isReply = false
    private var isEdit = false
    private var tid = ""
    private var pid = ""
    /**
     * "0" means no forum is chosen; submit() treats it, and any id starting with "0_", as
     * unselected.
     */
    private var fid = "0"
    private var typeid = ""
    /**
     * Filled only by loadForums(), which runs only for non-reply screens; it stays empty for
     * replies and when loading fails.
     */
    private var forums = listOf<ForumInfo>()
    private var currentTypes = listOf<ForumType>()
    private var selectedForumName = ""
    private var quoteText = ""
    /**
     * May stay null; it is passed to replyThread unchanged.
     */
    private var replyToPid: String? = null

    private lateinit var btnSelectForum: Button
    private lateinit var btnSelectType: Button
    private lateinit var etTitle: EditText
    private lateinit var etContent: EditText
    private lateinit var btnInsertAudio: Button
    private lateinit var btnInsertLink: Button
    private lateinit var btnSubmit: Button
    private lateinit var btnHoldToTalk: Button
    private lateinit var btnRecordUpload: Button

    /**
     * Connections time out after 30 s and reads after 60 s, while writes may take up to 120 s to
     * allow for slow upload bodies.
     */
    internal val uploadClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * A dismissed picker yields a null uri, so nothing is uploaded.
     */
    private val audioPicker = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { uploadAudio(it) }
    }

    private val recorder = VoiceRecorder(this)
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * X position of the finger at ACTION_DOWN, in raw screen pixels; move events are measured
     * against it to detect the left-swipe cancel.
     */
    private var downX = 0f
    private var holdCancelled = false
    /**
     * A 120 dp threshold converted to pixels, e.g. 240 px at density 2.0. It is lazy because
     * resources are not usable before the activity is attached.
     */
    private val cancelThresholdPx by lazy { (120 * resources.displayMetrics.density).toInt() }

    /**
     * Neither outcome resumes the recording that asked for permission; the user is told to repeat
     * the press or tap.
     */
    private val micPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            speak("麦克风权限已开启，请重新操作", interrupt = true)
            Toast.makeText(this, "权限已开启，请重新操作", Toast.LENGTH_SHORT).show()
        } else {
            speak("需要麦克风权限才能使用语音功能", interrupt = true)
            Toast.makeText(this, "需要麦克风权限才能录音", Toast.LENGTH_LONG).show()
        }
        pendingMicAction = null
    }
    private var pendingMicAction: String? = null  // "hold" or "record"

    private fun hasMicPermission(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    private fun requestMicPermission() {
        micPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
    }

    /**
     * The guide is marked as shown before the dialog appears. The first record attempt after
     * installation therefore only shows the guide, and the next attempt records.
     */
    private fun showVoiceTips() {
        val msg = """
论坛广场新增了两种语音发帖方式，方便你在不方便打字时快速表达：

按住说话：
长按按钮说话，松开即发送，最长60秒。适合快速回帖、随口聊几句。
比如听帖子时想立刻回一句"说得好"，长按说完松手就发了；走路做饭不方便打字时，按住说几句就行。

录音上传：
点击开始录音，再点结束，最长5分钟，可自定义命名。适合说一段较长的内容。
比如想分享较长的经验心得，不用打字说几分钟就行；录一段唱歌、朗读或音效素材发到帖子里；先录好想好名字再发布。

两者区别：按住说话=短平快，松手就发；录音上传=可录长内容、可命名、录完再决定发不发。

温馨提示：录音时请靠近手机麦克风，安静环境下效果更好。语音内容与文字一样需遵守社区规范，请勿发布违法违规内容。

最后说句掏心窝子的话：这两个语音功能能活多久，取决于大家怎么用。用得好，它就是方便交流的好工具；如果被滥用、出了乱七八糟的问题，在各方面因素下，这个功能可能说没就没。且用且珍惜吧。
""".trimIndent()

        voiceTipsPref.edit().putBoolean("voice_guide_shown", true).apply()
        AlertDialog.Builder(this)
            .setTitle("语音功能使用说明")
            .setMessage(msg)
            .setPositiveButton("我知道了", null)
            .show()
        // The whole guide text is also read aloud, so users of the screen reader hear it without
        // opening the dialog.
        speak(msg, interrupt = true)
    }

    private val voiceTipsPref by lazy {
        getSharedPreferences("voice_tips", MODE_PRIVATE)
    }

    private var recordMode = 0  // 0=idle, 1=hold, 2=tap

    /**
     * A left drag past cancelThresholdPx arms cancel. The drag must come back to within half that
     * distance to disarm it, e.g. armed at -241 px and disarmed only after -119 px with a 240 px
     * threshold, so small jitter near the edge does not flip the state.
     */
    private fun setupHoldToTalk() {
        btnHoldToTalk.setOnTouchListener { _, ev ->
            when (ev.actionMasked) {
                // Starting may end early on the permission request or the guide; recordMode then
                // stays 0, and the later UP is ignored.
                MotionEvent.ACTION_DOWN -> {
                    downX = ev.rawX
                    holdCancelled = false
                    startHoldRecording()
                }
                // CANCEL is handled like UP, so a gesture taken by the system still ends the
                // recording instead of leaving it running.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    if (recordMode == 1) {
                        if (holdCancelled) cancelHoldRecording() else finishHoldRecording()
                    }
                }
                MotionEvent.ACTION_MOVE -> {
                    if (recordMode == 1) {
                        val dx = ev.rawX - downX
                        // dx is negative when the finger moves left of where it went down.
                        if (!holdCancelled && dx < -cancelThresholdPx) {
                            holdCancelled = true
                            recorder.vibrate()
                            btnHoldToTalk.text = "松开 取消"
                            speak("松开手指，取消发送", interrupt = true)
                            btnHoldToTalk.announceForAccessibility("已进入取消区域，松开手指取消发送")
                        } else if (holdCancelled && dx > -cancelThresholdPx / 2) {
                            holdCancelled = false
                            recorder.vibrate()
                            btnHoldToTalk.text = "松开 发送 · 左滑 取消"
                            speak("继续录音，松开发送", interrupt = true)
                            btnHoldToTalk.announceForAccessibility("已取消退出，松开手指发送")
                        }
                    }
                }
            }
            // Returns true for every event so the button keeps receiving MOVE and UP for the whole
            // gesture.
            true
        }
    }

    private fun startHoldRecording() {
        if (recorder.isRecording()) return
        // pendingMicAction only records which button asked; the permission callback clears it
        // without restarting anything.
        if (!hasMicPermission()) { pendingMicAction = "hold"; requestMicPermission(); return }
        if (!voiceTipsPref.getBoolean("voice_guide_shown", false)) { showVoiceTips(); return }
        try {
            recorder.start()
            recordMode = 1
            recorder.vibrate()
            speak("开始录音", interrupt = true)
            btnHoldToTalk.text = "松开 发送 · 左滑 取消"
            // The timer starts at once and then reposts itself each second until the mode ends.
            mainHandler.post(holdTimerRunnable)
        } catch (e: Exception) {
            // Resetting the mode keeps the later ACTION_UP from trying to finish a recording that
            // never started.
            recordMode = 0
            Toast.makeText(this, "录音启动失败：${e.message}", Toast.LENGTH_SHORT).show()
            speak("录音启动失败", interrupt = true)
        }
    }

    /**
     * The guard makes this a no-op after the timer has already auto-finished, so a late finger
     * lift does nothing.
     */
    private fun finishHoldRecording() {
        if (recordMode != 1 || !recorder.isRecording()) return
        mainHandler.removeCallbacks(holdTimerRunnable)
        // The length is taken while recording is still active, before stop() is called.
        val s = recorder.elapsedSeconds()
        val f = recorder.stop()
        recordMode = 0
        btnHoldToTalk.text = "按住 说话"
        btnHoldToTalk.contentDescription = "按住说话：按住开始录音，松开发送，向左滑动取消，最长60秒"
        // Clips shorter than one second (s == 0) are deleted instead of uploaded. Hold clips are
        // uploaded with fixedName true and a preset name such as "语音消息12秒"; the upload name comes
        // from the current millisecond timestamp.
        if (f != null && s >= 1) uploadFile(f, "voice_${System.currentTimeMillis()}.m4a", "语音消息${s}秒", true)
        else { f?.delete(); speak("说话时间太短，已取消", interrupt = true) }
    }

    /**
     * Unlike finishing, nothing is uploaded here; only recorder.cancel() is called.
     */
    private fun cancelHoldRecording() {
        if (recordMode != 1) return
        mainHandler.removeCallbacks(holdTimerRunnable)
        recorder.cancel()
        recordMode = 0
        btnHoldToTalk.text = "按住 说话"
        btnHoldToTalk.contentDescription = "按住说话：按住开始录音，松开发送，向左滑动取消，最长60秒"
        speak("已取消录音", interrupt = true)
    }

    /**
     * Runs once a second while a hold recording is active. It returns without reposting once
     * recordMode changes, which ends the loop.
     */
    private val holdTimerRunnable = object : Runnable {
        override fun run() {
            if (recordMode != 1 || !recorder.isRecording()) return
            val elapsed = recorder.elapsedSeconds()
            // For example, 50 s elapsed gives 10 remaining, which triggers the one-time warning
            // below; at 60 s or more the clip is sent automatically.
            val remaining = HOLD_MAX - elapsed
            if (remaining <= 0) { speak("已达60秒上限，自动发送", interrupt = true); finishHoldRecording(); return }
            if (!holdCancelled) btnHoldToTalk.text = "松开 发送 · 剩${remaining}秒"
            btnHoldToTalk.contentDescription = "按住说话，录音中，剩余${remaining}秒，松开手指发送，向左滑动取消"
            // The warning is tied to exactly 10, so it fires only if a tick lands on that second.
            if (remaining == 10) {
                recorder.vibrate()
                speak("还有最后10秒", interrupt = true)
                btnHoldToTalk.announceForAccessibility("还有最后10秒，即将自动发送")
            }
            // The label text is left alone while cancel is armed, so the "松开 取消" prompt is not
            // overwritten; the description is still refreshed.
            mainHandler.postDelayed(this, 1000)
        }
    }

    /**
     * One button both starts and stops tap mode. A second tap ends a tap recording, and taps
     * during a hold recording are ignored.
     */
    private fun onRecordTap() {
        if (recorder.isRecording() && recordMode == 2) { finishTapRecording(); return }
        if (recorder.isRecording()) return
        if (!hasMicPermission()) { pendingMicAction = "record"; requestMicPermission(); return }
        if (!voiceTipsPref.getBoolean("voice_guide_shown", false)) { showVoiceTips(); return }
        try {
            recorder.start()
            recordMode = 2
            recorder.vibrate()
            speak("开始录音，最长5分钟，再次点击结束", interrupt = true)
            mainHandler.post(tapTimerRunnable)
        } catch (e: Exception) {
            recordMode = 0
            Toast.makeText(this, "录音启动失败：${e.message}", Toast.LENGTH_SHORT).show()
            speak("录音启动失败", interrupt = true)
        }
    }

    /**
     * Same flow as finishHoldRecording, except tap clips are uploaded with fixedName false so
     * their name can be changed afterwards.
     */
    private fun finishTapRecording() {
        if (recordMode != 2 || !recorder.isRecording()) return
        mainHandler.removeCallbacks(tapTimerRunnable)
        val s = recorder.elapsedSeconds()
        val f = recorder.stop()
        recordMode = 0
        btnRecordUpload.text = "录音"
        btnRecordUpload.contentDescription = "录音：点击开始录音，再点击结束，最长5分钟"
        if (f != null && s >= 1) uploadFile(f, "record_${System.currentTimeMillis()}.m4a", "录音${s}秒", false)
        else { f?.delete(); speak("录音时间太短，已取消", interrupt = true) }
    }

    /**
     * Counts up and down in mm:ss. For example, elapsed 125 shows "02:05" and remaining 175 shows
     * "02:55". It stops at TAP_MAX, 300 s.
     */
    private val tapTimerRunnable = object : Runnable {
        override fun run() {
            if (recordMode != 2 || !recorder.isRecording()) return
            val elapsed = recorder.elapsedSeconds()
            val remaining = TAP_MAX - elapsed
            if (remaining <= 0) { speak("已达5分钟上限，自动结束", interrupt = true); finishTapRecording(); return }
            val es = "%02d:%02d".format(elapsed / 60, elapsed % 60)
            val rs = "%02d:%02d".format(remaining / 60, remaining % 60)
            btnRecordUpload.text = "录音中 $es · 剩$rs"
            btnRecordUpload.contentDescription = "录音中，已录${es}，剩余${rs}，点击结束录音"
            if (remaining == 10) {
                recorder.vibrate()
                speak("还有最后10秒", interrupt = true)
                btnRecordUpload.announceForAccessibility("还有最后10秒，即将自动结束")
            }
            mainHandler.postDelayed(this, 1000)
        }
    }

    /**
     * Clearing every pending message stops both timer runnables from touching views after destroy,
     * and any running recording is discarded rather than uploaded.
     */
    override fun onDestroy() {
        super.onDestroy()
        mainHandler.removeCallbacksAndMessages(null)
        if (recorder.isRecording()) recorder.cancel()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_post)
        // Without a plugin id the screen closes before any view is wired.
        pluginId = intent.getStringExtra("plugin_id") ?: run { finish(); return }
        isReply = intent.getBooleanExtra("is_reply", false)
        isEdit = intent.getBooleanExtra("is_edit", false)
        tid = intent.getStringExtra("tid") ?: ""
        pid = intent.getStringExtra("pid") ?: ""
        fid = intent.getStringExtra("fid") ?: "0"
        quoteText = intent.getStringExtra("quote_text") ?: ""
        // The other extras fall back to empty strings (fid to "0"), so later code compares against
        // those values rather than null.
        replyToPid = intent.getStringExtra("reply_to_pid")

        btnSelectForum = findViewById(R.id.btnSelectForum)
        btnSelectType = findViewById(R.id.btnSelectType)
        etTitle = findViewById(R.id.etTitle)
        etContent = findViewById(R.id.etContent)

        // The setting is read on every key event, so a change takes effect without reopening the
        // screen.
        etContent.setOnKeyListener { _, keyCode, event ->
            val enterToSend = getSharedPreferences("app_settings", android.content.Context.MODE_PRIVATE).getBoolean("enter_to_send", false)
            // Only ACTION_DOWN submits, so one Enter press sends once. Shift+Enter returns false
            // and keeps the normal newline. While a request runs the button is disabled, and Enter
            // sends nothing either.
            if (enterToSend && keyCode == android.view.KeyEvent.KEYCODE_ENTER && event.action == android.view.KeyEvent.ACTION_DOWN
                && !event.isShiftPressed) {
                if (btnSubmit.isEnabled) submit()
                true
            } else false
        }

        btnInsertAudio = findViewById(R.id.btnInsertAudio)
        btnInsertLink = findViewById(R.id.btnInsertLink)
        btnSubmit = findViewById(R.id.btnSubmit)
        btnHoldToTalk = findViewById(R.id.btnHoldToTalk)
        btnRecordUpload = findViewById(R.id.btnRecordUpload)

        val editTitle = intent.getStringExtra("edit_title") ?: ""
        val editContent = intent.getStringExtra("edit_content") ?: ""
        // Replies have no title, forum or type; those views are hidden and the submit checks that
        // depend on them are skipped.
        if (isReply) {
            title = if (isEdit) "编辑回帖" else "回复帖子"
            btnSelectForum.visibility = View.GONE
            btnSelectType.visibility = View.GONE
            etTitle.visibility = View.GONE
            btnSubmit.text = if (isEdit) "保存修改" else "回复"
            // The quote is placed in the body with the cursor after it, so typing continues below
            // the quote.
            if (quoteText.isNotEmpty()) {
                etContent.setText(quoteText)
                etContent.setSelection(quoteText.length)
            }
        } else {
            title = if (isEdit) "编辑帖子" else "发表新帖"
            btnSubmit.text = if (isEdit) "保存修改" else "发帖"
            btnSelectForum.setOnClickListener { showForumPicker() }
            btnSelectType.setOnClickListener { showTypePicker() }
            btnSelectType.visibility = View.GONE
            loadForums()
            // Only for this plugin id, the synced hour is checked; hours 0 through 8 (00:00–08:59)
            // show a dialog that cannot be dismissed by tapping outside, and choosing "later"
            // closes the screen.
            if (pluginId == "plugin_dianming") {
                lifecycleScope.launch {
                    TimeSyncManager.sync()
                    if (TimeSyncManager.syncedHour in 0..8) {
                        val msg = "应点明圈论坛运营方有关要求，每日0点至9点发帖需后台人工审核，未审核的帖子仅管理员和您可见，其他用户暂不可见。请确认是否现在发帖？"
                        speak(msg, interrupt = true)
                        AlertDialog.Builder(this@PostActivity)
                            .setTitle("发帖提示")
                            .setMessage(msg)
                            .setCancelable(false)
                            .setPositiveButton("现在发帖") { _, _ ->
                                speak("请输入帖子内容", interrupt = true)
                            }
                            .setNegativeButton("稍后再说") { _, _ ->
                                speakAndFinish("已取消发帖")
                            }
                            .show()
                    }
                }
            }
        }
        if (editTitle.isNotEmpty()) etTitle.setText(editTitle)
        // Edit content is ignored when a quote was supplied, so the quote set above is not
        // replaced.
        if (editContent.isNotEmpty() && quoteText.isEmpty()) etContent.setText(editContent)

        btnInsertAudio.setOnClickListener { showAudioChoiceDialog() }
        btnInsertLink.setOnClickListener { showInsertDialog(isAudio = false) }
        btnSubmit.setOnClickListener { submit() }
        setupHoldToTalk()
        btnRecordUpload.setOnClickListener { onRecordTap() }

        // Spoken once on entry so the user knows which of the four modes is open.
        val pageHint = when {
            isEdit && isReply -> "编辑回帖页面"
            isEdit -> "编辑帖子页面"
            isReply -> "回复帖子页面，请输入回复内容"
            else -> "发表新帖页面，请输入标题和内容"
        }
        speak(pageHint, interrupt = true)
    }

    /**
     * Recording limits in seconds, checked against recorder.elapsedSeconds() by the timer
     * runnables.
     */
    companion object {
        private const val HOLD_MAX = 60
        private const val TAP_MAX = 300
    }

    private fun showAudioChoiceDialog() {
        val options = arrayOf("输入音频链接", "从本地选择音频")
        AlertDialog.Builder(this)
            .setTitle("插入音频")
            .setItems(options) { _, which ->
                when (which) {
                    0 -> showInsertDialog(isAudio = true)
                    1 -> { speak("请选择音频文件", interrupt = true); audioPicker.launch("audio/*") }
                }
            }
            .show()
    }

    /**
     * For a content uri, the provider's display name is used. Otherwise, or when that lookup
     * yields nothing, the last path segment is used, e.g. "/storage/a/b.mp3" gives "b.mp3". The
     * result is null when the uri has no path either.
     */
    internal fun getFileName(uri: Uri): String? {
        var result: String? = null
        if (uri.scheme == "content") {
            contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (idx >= 0) result = cursor.getString(idx)
                }
            }
        }
        if (result == null) {
            result = uri.path?.substringAfterLast('/')
        }
        return result
    }

    /**
     * Preparing the file runs on the IO dispatcher. Any exception from it is reported by toast and
     * speech, and nothing is uploaded.
     */
    private fun uploadAudio(uri: Uri) {
        speak("正在准备音频文件", interrupt = true)
        lifecycleScope.launch {
            try {
                // Picked files get no preset name and requireName true, so the user must type a
                // name before the link is inserted.
                val (file, displayName) = withContext(Dispatchers.IO) { prepareAudioFile(uri) }
                uploadFile(file, displayName, "", fixedName = false, requireName = true)
            } catch (e: Exception) {
                Toast.makeText(this@PostActivity, "读取失败：${e.message}", Toast.LENGTH_LONG).show()
                speak("读取失败：${e.message}", interrupt = true)
            }
        }
    }

    /**
     * Shows a progress dialog that cannot be cancelled, then passes the work to the six-argument
     * uploadFile overload inside the lifecycle coroutine, together with that dialog.
     */
    private fun uploadFile(file: File, uploadName: String, presetName: String, fixedName: Boolean, requireName: Boolean = false) {
        val progress = ProgressDialog(this).apply {
            setTitle("上传音频"); setMessage("正在上传，请稍候..."); setCancelable(false); show()
        }
        speak("正在上传音频，请稍候", interrupt = true)
        lifecycleScope.launch {
            uploadFile(uploadName, file, fixedName, presetName, requireName, progress)
        }
    }

    /**
     * Uses the plugin's audio markup when an adapter exists; otherwise it uses a plain "🎵 name
     * (url)" line.
     */
    internal fun insertAudio(audioUrl: String, name: String) {
        val plugin = PluginManager.getInstance().getForumAdapter(pluginId)
        val text = plugin?.formatAudio(audioUrl, name) ?: "🎵 $name ($audioUrl)"
        val start = etContent.selectionStart
        val end = etContent.selectionEnd
        // Sorting the bounds handles a selection made backwards. With no selection both equal the
        // cursor, so the text is inserted without replacing anything.
        etContent.text.replace(minOf(start, end), maxOf(start, end), text)
        speak("已插入音频", interrupt = true)
    }

    /**
     * Cancelling this dialog inserts nothing, even though the file was already uploaded.
     */
    internal fun showAudioNameDialog(audioUrl: String, presetName: String, requireName: Boolean) {
        val editText = android.widget.EditText(this).apply {
            hint = "请输入音频名称"
            minLines = 1
            if (presetName.isNotEmpty()) setText(presetName)
        }
        AlertDialog.Builder(this)
            .setTitle("音频名称")
            .setView(editText)
            .setCancelable(false)
            .setPositiveButton("确定") { _, _ ->
                var name = editText.text.toString().trim()
                if (name.isEmpty()) {
                    // With requireName, an empty name inserts nothing and the dialog opens again,
                    // so the uploaded link is kept.
                    if (requireName) { Toast.makeText(this, "请输入音频名称", Toast.LENGTH_SHORT).show(); speak("请输入音频名称", interrupt = true); showAudioNameDialog(audioUrl, presetName, requireName); return@setPositiveButton }
                    // Without requireName, an empty entry falls back to the preset name, or to
                    // "语音" when that is empty too.
                    name = presetName.ifEmpty { "语音" }
                }
                insertAudio(audioUrl, name)
            }
            .setNegativeButton("取消", null)
            .show()
        editText.requestFocus()
    }

    /**
     * A failed load is not reported; forums stays empty, and the picker keeps answering "loading".
     */
    private fun loadForums() {
        lifecycleScope.launch {
            val plugin = PluginManager.getInstance().getForumAdapter(pluginId) ?: return@launch
            val result = plugin.getHomeForums()
            if (result.isSuccess) {
                // Ids "0" and "0_…" are dropped because submit() treats them as no forum.
                forums = result.getOrThrow().filter { it.fid != "0" && !it.fid.startsWith("0_") }
                val current = forums.find { it.fid == fid }
                if (current != null) {
                    selectedForumName = current.name
                    btnSelectForum.text = "板块：${current.name}"
                    updateTypes(current)
                } else {
                    // An incoming fid that is not among the loaded forums is reset to unselected,
                    // so a new thread must pick a forum again.
                    fid = "0"
                    selectedForumName = ""
                    btnSelectForum.text = "选择板块"
                    speak("板块加载完成，请选择板块", interrupt = true)
                }
            }
        }
    }

    /**
     * typeid is cleared on every forum change so a type from the previous forum is never sent. The
     * type button appears only when the forum defines types.
     */
    private fun updateTypes(forum: ForumInfo) {
        currentTypes = forum.types
        if (currentTypes.isNotEmpty()) {
            btnSelectType.visibility = View.VISIBLE
            typeid = ""
            btnSelectType.text = "分类：请选择"
        } else {
            btnSelectType.visibility = View.GONE
            typeid = ""
        }
    }

    private fun showForumPicker() {
        if (forums.isEmpty()) { Toast.makeText(this, "板块加载中，请稍候", Toast.LENGTH_SHORT).show(); speak("板块加载中，请稍候", interrupt = true); return }
        val names = forums.map { it.name }.toTypedArray()
        // When nothing matches, the first entry is preselected; indexOfFirst returns -1 and it is
        // raised to 0.
        val currentIdx = forums.indexOfFirst { it.fid == fid }.coerceAtLeast(0)
        AlertDialog.Builder(this).setTitle("选择板块").setSingleChoiceItems(names, currentIdx) { dialog, which ->
            fid = forums[which].fid
            selectedForumName = forums[which].name
            btnSelectForum.text = "板块：${forums[which].name}"
            updateTypes(forums[which])
            dialog.dismiss()
            speak("已选择${forums[which].name}", interrupt = true)
        }.setNegativeButton("取消", null).show()
    }

    private fun showTypePicker() {
        if (currentTypes.isEmpty()) return
        val names = currentTypes.map { it.name }.toTypedArray()
        // With no type chosen yet, typeid is empty, so the first type is highlighted but not
        // stored until tapped.
        val currentIdx = currentTypes.indexOfFirst { it.id == typeid }.coerceAtLeast(0)
        AlertDialog.Builder(this).setTitle("选择分类").setSingleChoiceItems(names, currentIdx) { dialog, which ->
            typeid = currentTypes[which].id
            btnSelectType.text = "分类：${currentTypes[which].name}"
            dialog.dismiss()
            speak("已选择${currentTypes[which].name}", interrupt = true)
        }.setNegativeButton("取消", null).show()
    }

    private fun showInsertDialog(isAudio: Boolean) {
        val label = if (isAudio) "音频" else "链接"
        val dialogView = layoutInflater.inflate(R.layout.dialog_insert_media, null)
        val etUrl = dialogView.findViewById<EditText>(R.id.etMediaUrl)
        val etDesc = dialogView.findViewById<EditText>(R.id.etMediaDesc)
        etUrl.hint = "请输入${label}地址"
        etDesc.hint = "请输入${label}描述"
        AlertDialog.Builder(this)
            .setTitle("插入$label").setView(dialogView)
            .setPositiveButton("确定") { _, _ ->
                val url = etUrl.text.toString().trim()
                val desc = etDesc.text.toString().trim()
                // Both fields are required; if either is missing, the dialog closes and nothing is
                // inserted, so the user must reopen it.
                if (url.isNotEmpty() && desc.isNotEmpty()) {
                    val plugin = PluginManager.getInstance().getForumAdapter(pluginId)
                    val text = if (isAudio) plugin?.formatAudio(url, desc) ?: "🎵 $desc ($url)"
                               else plugin?.formatLink(url, desc) ?: "$desc ($url)"
                    val start = etContent.selectionStart
                    val end = etContent.selectionEnd
                    etContent.text.replace(minOf(start, end), maxOf(start, end), text)
                    speak("已插入$label", interrupt = true)
                } else {
                    Toast.makeText(this, "${label}地址和描述都必须填写", Toast.LENGTH_LONG).show()
                    speak("${label}地址和描述都必须填写", interrupt = true)
                }
            }.setNegativeButton("取消", null).show()
    }

    /**
     * Checks run in order: title, then forum, then type, then content; the first failure is
     * announced and stops the submit.
     */
    private fun submit() {
        val title = etTitle.text.toString().trim()
        val content = etContent.text.toString().trim()
        if (!isReply && title.isEmpty()) { Toast.makeText(this, "请输入标题", Toast.LENGTH_SHORT).show(); speak("请输入标题", interrupt = true); return }
        // The forum check applies only to new threads and only when the list is non-empty, so when
        // loading failed a thread is sent with fid "0".
        if (!isReply && !isEdit && (fid == "0" || fid.startsWith("0_")) && forums.isNotEmpty()) {
            Toast.makeText(this, "请选择板块", Toast.LENGTH_SHORT).show(); speak("请选择板块", interrupt = true); return
        }
        // Likewise, a type is required only for new threads in forums that define types.
        if (!isReply && !isEdit && currentTypes.isNotEmpty() && typeid.isEmpty()) {
            Toast.makeText(this, "请选择分类", Toast.LENGTH_SHORT).show(); speak("请选择分类", interrupt = true); return
        }
        if (content.isEmpty()) { Toast.makeText(this, "请输入内容", Toast.LENGTH_SHORT).show(); speak("请输入内容", interrupt = true); return }
        // Called for every submit that passes validation, before the frequency check, and again
        // with other tags from the warning dialog and on success.
        AntiCheatManager.onPostAction(this, "post", content, pluginId)
        if (!isEdit) {
            // Edits skip the frequency check. When it returns a warning, sending waits for the
            // user's choice in the dialog.
            val (hasWarning, warnings) = BehaviorMonitor(this).checkBehavior(content)
            if (hasWarning) { showFreqWarningDialog(warnings, title, content); return }
        }
        doSubmit(title, content)
    }

    private fun showFreqWarningDialog(warnings: List<String>, title: String, content: String) {
        AntiCheatManager.onPostAction(this, "freq_warning", content, pluginId)
        AlertDialog.Builder(this)
            .setTitle("操作频率提醒")
            .setMessage("""${warnings.joinToString("\n") { FreqWarningLine(it) }}

这只是一次提醒，不会阻止您发布。频繁操作可能被社区平台判定异常，建议稍作休息。""")
            .setPositiveButton("仍要发布") { _, _ ->
                AntiCheatManager.onPostAction(this, "freq_warning_continue", content, pluginId)
                doSubmit(title, content)
            }
            .setNegativeButton("休息一下", null)
            .show()
        // Only the first warning is spoken; the dialog lists all of them.
        speak("操作频率提醒，${warnings.first()}，这只是一次提醒，不会阻止您发布", interrupt = true)
    }

    /**
     * The button is disabled first, which also blocks Enter-to-send until the request fails or the
     * screen closes.
     */
    private fun doSubmit(title: String, content: String) {
        btnSubmit.isEnabled = false
        btnSubmit.text = "发送中..."
        speak("正在发送", interrupt = true)
        // If the adapter is missing, the screen closes with the button still disabled.
        val plugin = PluginManager.getInstance().getForumAdapter(pluginId) ?: run { finish(); return }
        lifecycleScope.launch {
            // Edits go to editPost or editThread by reply flag, new replies to replyThread, and
            // new threads to postThread with the chosen forum and type.
            val result = when {
                isEdit && isReply -> plugin.editPost(pid, content)
                isEdit && !isReply -> plugin.editThread(tid, title, content)
                isReply -> plugin.replyThread(tid, content, replyToPid)
                else -> plugin.postThread(fid, title, content, typeid)
            }
            if (result.isSuccess) {
                val msg = if (isEdit) "修改成功" else if (isReply) "回复成功" else "发帖成功"
                Toast.makeText(this@PostActivity, msg, Toast.LENGTH_SHORT).show()
                AntiCheatManager.onPostAction(this@PostActivity, "post_success", content, pluginId)
                // Only new replies store this timestamp under a key built from the plugin id and
                // thread id, e.g. "just_replied_p_123".
                if (isReply && !isEdit) {
                    val sp = getSharedPreferences("thread_detail_prefs", MODE_PRIVATE)
                    sp.edit().putLong("just_replied_${pluginId}_$tid", System.currentTimeMillis()).apply()
                }
                speakAndFinish(msg)
            }
            // Result holds either a value or an exception, so exactly one of the success and
            // failure blocks runs. Failure restores the button label for the current mode.
            result.exceptionOrNull()?.let {
                Toast.makeText(this@PostActivity, "发送失败：${it.message}", Toast.LENGTH_LONG).show()
                speak("发送失败：${it.message}", interrupt = true)
                btnSubmit.isEnabled = true
                btnSubmit.text = if (isEdit) "保存修改" else if (isReply) "回复" else "发帖"
            }
        }
    }

}
