/*
 * Records microphone audio as AAC into a timestamped file in the app cache and reports how long
 * the current take has run. A non-null recorder is the only recording state. start sets it,
 * together with the file and start time, only after MediaRecorder has started, and stop and cancel
 * clear it. A failed start releases the recorder and deletes the file, leaving the previous state
 * as it was. vibrate is separate from recording and follows a switch stored in the app_settings
 * prefs.
 */
package com.renvovik.app.core.util

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import java.io.File

/**
 * 录音器：用 MediaRecorder 录 AAC（MPEG-4 容器，.m4a）到缓存目录。
 */
class VoiceRecorder(private val context: Context) {

    private var recorder: MediaRecorder? = null
    private var outFile: File? = null
    private var startMs = 0L

    /** 启动失败时抛出异常，由调用方提示 */
    fun start() {
        val file = File(context.cacheDir, "voice_${System.currentTimeMillis()}.m4a")
        @Suppress("DEPRECATION")
        val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else MediaRecorder()
        try {
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setOutputFile(file.absolutePath)
            r.prepare()
            r.start()
        } catch (e: Exception) {
            r.release()
            file.delete()
            throw e
        }
        recorder = r
        outFile = file
        startMs = System.currentTimeMillis()
    }

    fun isRecording(): Boolean = recorder != null

    /**
     * Counts whole seconds, truncated, so 1999 ms gives 1. When not recording it gives 0.
     */
    fun elapsedSeconds(): Int =
        if (recorder == null) 0 else ((System.currentTimeMillis() - startMs) / 1000).toInt()

    /** 结束录音，返回录音文件；未在录音或结束失败时返回 null */
    fun stop(): File? {
        val r = recorder ?: return null
        val file = outFile
        // The fields are cleared before stopping, so a second stop or a later cancel returns null
        // even if this stop throws.
        recorder = null
        outFile = null
        return try {
            // MediaRecorder.stop throws when no usable audio was captured, as on a very short
            // take. The partial file is then deleted and null is returned.
            r.stop()
            file
        } catch (_: Exception) {
            file?.delete()
            null
        } finally {
            r.release()
        }
    }

    /** 取消录音并删除文件 */
    fun cancel() {
        // When stop has failed, the file is already deleted and stop returns null, so nothing is
        // deleted twice.
        stop()?.delete()
    }

    /** 短震动，设置里关闭震动反馈时不震 */
    fun vibrate() {
        val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        // Vibration counts as on until the key has been stored.
        if (!prefs.getBoolean("vibration_enabled", true)) return
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            @Suppress("DEPRECATION")
            vibrator.vibrate(50)
        }
    }
}
