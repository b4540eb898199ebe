package com.renvovik.app.core.base

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.appcompat.app.AppCompatActivity
import java.util.Locale

/**
 * Activity 基类
 *
 * 提供以下基础设施（无障碍模式专用）：
 * - TTS 语音朗读（适配盲人用户）
 * - TTS 初始化完成回调（子类可覆写以初始化 UI 后播报）
 */
open class BaseActivity : AppCompatActivity() {

    protected var tts: TextToSpeech? = null
    private var ttsReady = false
    private val pendingSpeaks = mutableListOf<Pair<String, Boolean>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Queued speech is replayed only on SUCCESS. On failure ttsReady stays false, so speak
        // keeps queueing and nothing is ever spoken.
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
                // A flush request drops everything queued so far, matching what QUEUE_FLUSH would
                // do once the engine is ready.
                if (interrupt) pendingSpeaks.clear()
                pendingSpeaks.add(text to interrupt)
            }
        }
    }

    /** 朗读后延迟关闭页面 */
    fun speakAndFinish(text: String, delayMs: Long = 1500L) {
        speak(text, interrupt = true)
        // finish runs after delayMs whether or not the speech has ended.
        Handler(Looper.getMainLooper()).postDelayed({ finish() }, delayMs)
    }

    protected fun stopSpeak() {
        tts?.stop()
    }

    override fun onDestroy() {
        // tts is cleared first so later calls no longer reach this engine. Shutdown waits 2
        // seconds so speech started just before closing, such as from speakAndFinish, can still
        // play.
        val ttsRef = tts
        tts = null
        ttsRef?.let {
            Handler(Looper.getMainLooper()).postDelayed({
                it.stop()
                it.shutdown()
            }, 2000)
        }
        super.onDestroy()
    }
}
