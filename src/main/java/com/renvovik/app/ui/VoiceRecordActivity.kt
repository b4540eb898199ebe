/*
 * Records a voice clip in hold mode or tap mode, uploads it, and returns the resulting URL and a
 * name to the calling screen. recordMode gates the flow. startRecording runs only from idle and
 * needs the microphone permission; it starts RecordingService and the recorder obtained from it.
 * finishRecording stops both and goes back to idle. Takes shorter than one second are discarded.
 * Longer ones go to upload, which either sets RESULT_OK and finishes, or reports the error and
 * leaves the screen open for another try.
 */
package com.renvovik.app.ui

import android.Manifest
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.MotionEvent
import android.widget.EditText
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.renvovik.app.core.base.BaseActivity
import com.renvovik.app.core.util.AudioUploadHelper
import com.renvovik.app.core.util.RecordingService
import com.renvovik.app.core.util.VoiceRecorder
import com.renvovik.app.databinding.ActivityVoiceRecordBinding
import kotlinx.coroutines.launch
import java.io.File

/**
 * 语音录音页：按住说话或点击录音，录完上传，把音频链接和名称返回给回帖栏
 */
class VoiceRecordActivity : BaseActivity() {

    private lateinit var binding: ActivityVoiceRecordBinding
    private var recorder: VoiceRecorder? = null
    private var recordMode = 0  // 0=idle, 1=hold, 2=tap

    /**
     * After a grant nothing starts by itself; the user has to press or tap again.
     */
    private val micPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            speak("麦克风权限已开启，请重新操作", true)
            Toast.makeText(this, "权限已开启，请重新操作", Toast.LENGTH_SHORT).show()
        } else {
            speak("需要麦克风权限才能使用语音功能", true)
            Toast.makeText(this, "需要麦克风权限才能录音", Toast.LENGTH_LONG).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityVoiceRecordBinding.inflate(layoutInflater)
        setContentView(binding.root)
        title = "语音录音"

        binding.btnVoiceHoldToTalk.setOnTouchListener { _, ev ->
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> startRecording(1)
                // Only a hold recording ends on release. A tap recording is not stopped by
                // touching the hold button, because startRecording(1) returns at once while it
                // runs.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (recordMode == 1) finishRecording()
            }
            // Returning true consumes every touch on the hold button, so it acts only through
            // DOWN, UP and CANCEL.
            true
        }
        // The same button starts a tap recording from idle and ends it in tap mode. During a hold
        // recording, startRecording ignores the click.
        binding.btnVoiceRecord.setOnClickListener { if (recordMode == 2) finishRecording() else startRecording(2) }

        setStatus("按住说话，松开发送；或点击录音，再次点击结束")
    }

    private fun setStatus(msg: String) {
        binding.tvVoiceStatus.text = msg
        speak(msg, true)
    }

    private fun startRecording(mode: Int) {
        // A second start while a take is running is ignored.
        if (recordMode != 0) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            micPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
            // Returns without recording; the permission result only tells the user to try again.
            return
        }
        // 前台服务在录音期间保活麦克风，录音器由服务共享
        RecordingService.start(this)
        val r = RecordingService.obtain(this)
        try {
            r.start()
        } catch (e: Exception) {
            // Stops the service again so it doesn't outlive a failed start. recorder and
            // recordMode stay at their idle values.
            RecordingService.stop(this)
            Toast.makeText(this, "录音启动失败：${e.message}", Toast.LENGTH_SHORT).show()
            setStatus("录音启动失败")
            return
        }
        recorder = r
        recordMode = mode
        r.vibrate()
        if (mode == 2) binding.btnVoiceRecord.text = "结束录音"
        setStatus(if (mode == 1) "正在录音，松开发送" else "正在录音，再次点击结束")
    }

    private fun finishRecording() {
        val r = recorder ?: return
        val mode = recordMode
        // 时长在 stop 之前读取，不足 1 秒的录音丢弃
        val s = r.elapsedSeconds()
        // stop clears the recorder, after which elapsedSeconds would return 0.
        val f = r.stop()
        recorder = null
        recordMode = 0
        RecordingService.stop(this)
        binding.btnVoiceRecord.text = "录音"
        // Example: a 1.8 s hold gives s = 1 and the name 语音消息1秒. A 0.9 s take gives 0 and is
        // deleted.
        if (f != null && s >= 1) upload(f, if (mode == 1) "语音消息${s}秒" else "录音${s}秒")
        else { f?.delete(); setStatus("录音时间太短，已取消") }
    }

    private fun upload(file: File, name: String) {
        setStatus("正在上传录音，请稍候")
        // The dialog can't be cancelled, so the screen waits for the upload to succeed or fail.
        val progress = ProgressDialog(this).apply {
            setTitle("上传音频"); setMessage("正在上传 0%"); setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            setCancelable(false); max = 100; show()
        }
        lifecycleScope.launch {
            try {
                val helper = AudioUploadHelper(this@VoiceRecordActivity, lifecycleScope, "", EditText(this@VoiceRecordActivity))
                val url = helper.uploadAudioWithProgress(Uri.fromFile(file), progress)
                progress.dismiss()
                // The caller receives audio_url and audio_name in the result intent.
                setResult(RESULT_OK, Intent().putExtra("audio_url", url).putExtra("audio_name", name))
                finish()
            } catch (e: Exception) {
                progress.dismiss()
                Toast.makeText(this@VoiceRecordActivity, "上传失败：${e.message}", Toast.LENGTH_LONG).show()
                setStatus("上传失败：${e.message}")
            } finally {
                // Deleted after success and failure alike, so a failed upload needs a new
                // recording.
                file.delete()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // 页面关闭时仍在录音则取消，不上传
        recorder?.let { it.cancel(); RecordingService.stop(this) }
    }
}
