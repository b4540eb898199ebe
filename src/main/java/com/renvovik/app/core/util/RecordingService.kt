/*
 * Foreground service that keeps one shared VoiceRecorder alive while recording. Callers get the
 * recorder through obtain, which creates it once from the application context. start launches the
 * service: onCreate makes sure a low-importance notification channel exists, and onStartCommand
 * moves the service to the foreground with an ongoing notification. stop ends the service, and
 * onDestroy cancels a recorder that is still recording and clears the cache, so the next obtain
 * builds a new one.
 */
package com.renvovik.app.core.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat

/**
 * 录音前台保活服务：
 *  - startForeground(notification) 让 Android 不会杀后台 mic
 *  - 任何在录音的 tab 调 [start]
 *  - 全部停止后调 [stop]
 */
class RecordingService : Service() {

    companion object {
        private const val CHANNEL_ID = "forum_recording"
        private const val NOTIF_ID = 2101

        // 唯一录音实例缓存（让任何 tab 都用同一个 recorder，录音源切换不打断）
        private var activeRecorder: VoiceRecorder? = null
        /**
         * Synchronized on the companion so that concurrent first calls cannot each create their
         * own recorder.
         */
        @Synchronized
        fun obtain(ctx: Context): VoiceRecorder {
            return activeRecorder ?: VoiceRecorder(ctx.applicationContext).also {
                activeRecorder = it
            }
        }

        fun start(ctx: Context) {
            val intent = Intent(ctx, RecordingService::class.java)
            // Any exception from starting is swallowed, so the caller carries on even if the
            // service never runs.
            try { ctx.startForegroundService(intent) } catch (_: Exception) {}
        }

        fun stop(ctx: Context) {
            try { ctx.stopService(Intent(ctx, RecordingService::class.java)) } catch (_: Exception) {}
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val nm = getSystemService(NotificationManager::class.java)
        if (nm?.getNotificationChannel(CHANNEL_ID) == null) {
            nm?.createNotificationChannel(NotificationChannel(CHANNEL_ID, "录音服务", NotificationManager.IMPORTANCE_LOW))
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notif = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("正在录音")
            .setContentText("论坛广场正在录音，可临时切到其他界面，录音不会中断")
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setOngoing(true)
            .build()
        try { startForeground(NOTIF_ID, notif) } catch (_: Exception) {}
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        return Service.START_NOT_STICKY
    }

    override fun onDestroy() {
        // 保险：服务被杀时确保 recorder 停止
        try {
            activeRecorder?.let { if (it.isRecording()) it.cancel() }
        } catch (_: Exception) {}
        // After this, a recorder handed out earlier is no longer the one later obtain calls
        // return.
        activeRecorder = null
        super.onDestroy()
    }
}
