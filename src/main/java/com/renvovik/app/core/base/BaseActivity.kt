/*
 * Base activity that gives subclasses a Chinese text-to-speech voice, app launching, saving
 * bitmaps to the Downloads folder, and combined toast-and-speech messages. Speech requested before
 * the engine finishes initializing is queued in pendingSpeaks and replayed in order once
 * initialization succeeds, right after onTtsReady runs. On Android 9 and lower, saving may first
 * ask for write permission, and the bitmap waits until onRequestPermissionsResult resumes the
 * save. On destroy the engine is detached at once but stopped and shut down two seconds later, so
 * closing speech can still play.
 */
package com.renvovik.app.core.base

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.io.File
import java.io.FileOutputStream
import java.util.Locale

/**
 * Activity 基类
 *
 * 提供以下基础设施（无障碍模式专用）：
 * - TTS 语音朗读（适配盲人用户）
 * - TTS 初始化完成回调（子类可覆写以初始化 UI 后播报）
 */
open class BaseActivity : AppCompatActivity() {

    /**
     * Created in onCreate and set back to null in onDestroy; every use goes through ?., so calls
     * made after destroy do nothing.
     */
    protected var tts: TextToSpeech? = null
    /**
     * Set only when initialization reports SUCCESS; if it fails, speak keeps queuing into
     * pendingSpeaks and nothing is ever spoken.
     */
    private var ttsReady = false
    /**
     * Each entry holds the text and whether it flushes the queue; access is synchronized because
     * both the init callback and speak touch the list.
     */
    private val pendingSpeaks = mutableListOf<Pair<String, Boolean>>()

    // 等待写入权限授予后再保存的图片
    private var pendingBitmap: Bitmap? = null
    private var pendingFileName: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ttsReady is already true when onTtsReady runs, so anything it speaks goes straight to
        // the engine, and a replayed entry with flush set will then cut that speech off.
        tts = TextToSpeech(this) { status ->
            if (status == TextToSpeech.SUCCESS) {
                tts?.language = Locale.CHINESE
                ttsReady = true
                onTtsReady()
                synchronized(pendingSpeaks) {
                    for ((text, flush) in pendingSpeaks) {
                        tts?.speak(text, if (flush) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD, null, null)
                    }
                    pendingSpeaks.clear()
                }
            }
        }
    }

    /** TTS 初始化完成后回调，子类可覆写以同步播报当前页面标题 */
    protected open fun onTtsReady() {}

    /** 朗读文本（TTS 未初始化时自动缓存等待，初始化完成后补播） */
    fun speak(text: String, interrupt: Boolean = false) {
        if (ttsReady) {
            tts?.speak(text, if (interrupt) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD, null, null)
        } else {
            synchronized(pendingSpeaks) {
                // An interrupting request drops everything queued before it, matching QUEUE_FLUSH;
                // for example, a queue of [A, B] followed by speak(C, true) leaves [C].
                if (interrupt) pendingSpeaks.clear()
                pendingSpeaks.add(text to interrupt)
            }
        }
    }

    /** 朗读后延迟关闭页面 */
    fun speakAndFinish(text: String, delayMs: Long = 1500L) {
        speak(text, interrupt = true)
        // The finish is timed independently of speech progress, so long text may still be playing
        // when finish runs; the delayed shutdown in onDestroy leaves room for that.
        Handler(Looper.getMainLooper()).postDelayed({ finish() }, delayMs)
    }

    protected fun stopSpeak() {
        tts?.stop()
    }

    protected fun openApp(packageName: String, label: String) {
        try {
            // A null intent means the package has no launch entry, which is reported as not
            // installed.
            val intent = packageManager.getLaunchIntentForPackage(packageName)
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
                speak("正在打开$label", true)
            } else {
                Toast.makeText(this, "未检测到$label，请先安装", Toast.LENGTH_SHORT).show()
                speak("未检测到$label", true)
            }
        } catch (e: Exception) {
            // Any failure while starting the other app lands here instead of crashing the
            // activity.
            Toast.makeText(this, "无法打开$label", Toast.LENGTH_SHORT).show()
            speak("无法打开$label", true)
        }
    }

    protected fun saveBitmap(bitmap: Bitmap, fileName: String) {
        // On Q and above no permission check is made and the file is written immediately.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10+ 直接保存到公共下载目录
            saveToDownloads(bitmap, fileName)
        } else {
            // Android 9 及以下需要申请写入权限
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
            ) {
                // The bitmap waits here for onRequestPermissionsResult; a second call made before
                // the answer replaces it, so only the latest bitmap is saved.
                pendingBitmap = bitmap
                pendingFileName = fileName
                // Request code 200 is the value that onRequestPermissionsResult checks before
                // resuming the save.
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 200)
            } else {
                saveToDownloads(bitmap, fileName)
            }
        }
    }

    private fun saveToDownloads(bitmap: Bitmap, fileName: String) {
        try {
            val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            if (!dir.exists()) dir.mkdirs()
            val file = File(dir, fileName)
            // Only a lowercase ".jpg" suffix selects JPEG; ".jpeg", ".JPG" or any other name is
            // written as PNG, which ignores the quality value.
            val format = if (fileName.endsWith(".jpg")) Bitmap.CompressFormat.JPEG else Bitmap.CompressFormat.PNG
            // use closes the stream even if compress throws, and an existing file with the same
            // name is overwritten.
            FileOutputStream(file).use { bitmap.compress(format, 100, it) }
            Toast.makeText(this, "已保存到下载文件夹：$fileName", Toast.LENGTH_LONG).show()
            speak("赞赏码已保存到下载文件夹", true)
        } catch (e: Exception) {
            Toast.makeText(this, "保存失败：${e.message}", Toast.LENGTH_LONG).show()
            speak("保存失败", true)
        }
    }

    protected fun toastAndSpeak(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
        speak(msg, true)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A denied or cancelled request, where grantResults is empty, saves nothing and gives no
        // message.
        if (requestCode == 200 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            val bitmap = pendingBitmap
            val fileName = pendingFileName
            if (bitmap != null && fileName != null) {
                saveToDownloads(bitmap, fileName)
            }
        }
    }

    override fun onDestroy() {
        // Copied to a local so the field is null immediately while the delayed runnable still
        // holds the engine.
        val ttsRef = tts
        tts = null
        ttsRef?.let {
            // The 2000 ms delay exceeds the default 1500 ms used by speakAndFinish, so the closing
            // message is not cut off by shutdown.
            Handler(Looper.getMainLooper()).postDelayed({
                it.stop()
                it.shutdown()
            }, 2000)
        }
        super.onDestroy()
    }
}
