/*
 * Shows a dialog that streams one audio URL through a single shared MediaPlayer held by this
 * object, with play/pause, stop, a seek bar and elapsed/total time labels. play() first calls
 * stop() to release any earlier player, then builds the dialog and player, wires all listeners,
 * shows the dialog, and only then sets the data source and calls prepareAsync(). Playback begins
 * in the prepared callback. A main-looper Handler polls the position every 500 ms. Closing the
 * dialog for any reason calls stop(), which ends polling and releases the player.
 */
package com.renvovik.app.core.util

import android.app.AlertDialog
import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import com.renvovik.app.R
import java.util.Locale

/**
 * 音频播放器工具类
 *
 * 弹出一个 AlertDialog，内含播放/暂停/停止按钮 + SeekBar 进度条 + 时间显示。
 * 使用 Android 官方 MediaPlayer。
 */
object AudioPlayer {

    /**
     * The single live player; play() replaces it, and stop() releases it and sets it back to null.
     */
    private var mediaPlayer: MediaPlayer? = null
    private var currentUrl: String? = null
    /**
     * Bound to the main looper so the polling runnable can update views directly.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Kept so that stopProgressUpdate() can remove exactly the callback that was posted.
     */
    private var progressRunnable: Runnable? = null

    /**
     * 播放音频
     *
     * @param context Activity 上下文
     * @param url 音频 URL
     * @param desc 描述文本
     */
    fun play(context: Context, url: String, desc: String) {
        // 如果正在播放其他音频，先停止
        stop()

        // 加载自定义布局
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_audio_player, null)
        val tvDesc = view.findViewById<TextView>(R.id.tvAudioDesc)
        val tvCurrent = view.findViewById<TextView>(R.id.tvCurrentTime)
        val tvTotal = view.findViewById<TextView>(R.id.tvTotalTime)
        val seekBar = view.findViewById<SeekBar>(R.id.seekAudio)
        val btnPlayPause = view.findViewById<Button>(R.id.btnPlayPause)
        val btnStop = view.findViewById<Button>(R.id.btnStop)

        tvDesc.text = desc
        // Temporary range; the prepared callback replaces max with the duration in milliseconds,
        // so progress, position and seekTo all share that unit.
        seekBar.max = 100
        seekBar.progress = 0

        // 创建 Dialog
        val dialog = AlertDialog.Builder(context)
            .setTitle("音频播放")
            .setView(view)
            .setOnDismissListener { stop() }
            .create()

        // 播放状态标志
        var isPrepared = false
        // These locals are captured by the listeners; the lambda { isUserSeeking } passed to the
        // poller reads the current value on every tick.
        var isUserSeeking = false

        // 创建 MediaPlayer
        val mp = MediaPlayer().apply {
            // Stored as the shared instance before the data source is set, so a stop() during
            // preparation still releases it.
            mediaPlayer = this
            currentUrl = url
            setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build()
            )
            // Runs once prepareAsync() finishes. For example, a duration of 185000 ms sets max to
            // 185000 and the total label to "03:05".
            setOnPreparedListener { player ->
                isPrepared = true
                val duration = player.duration
                seekBar.max = duration
                tvTotal.text = formatTime(duration)
                tvCurrent.text = "00:00"
                player.start()
                btnPlayPause.text = "暂停"
                startProgressUpdate(player, seekBar, tvCurrent) { isUserSeeking }
            }
            // Resets the UI to the start and ends polling; the button text returns to "播放" so the
            // next click takes the start branch.
            setOnCompletionListener {
                btnPlayPause.text = "播放"
                seekBar.progress = 0
                tvCurrent.text = "00:00"
                stopProgressUpdate()
            }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            setOnErrorListener { _, what, extra ->
                Toast.makeText(context, "音频播放失败（错误码：$what/$extra）", Toast.LENGTH_LONG).show()
                dialog.dismiss()
                true
            }
        }

        // ── 按钮事件 ───────────────────────────────────────────────────────

        btnPlayPause.setOnClickListener {
            // Clicks before preparation are ignored, because start/pause are not valid in that
            // state.
            if (!isPrepared) return@setOnClickListener
            if (mp.isPlaying) {
                mp.pause()
                btnPlayPause.text = "播放"
            } else {
                mp.start()
                btnPlayPause.text = "暂停"
                // Restarts polling; startProgressUpdate() first removes any existing loop, so
                // loops never stack.
                startProgressUpdate(mp, seekBar, tvCurrent) { isUserSeeking }
            }
        }

        btnStop.setOnClickListener {
            // The dismiss that follows runs stop(), which skips its own stop() because the player
            // is no longer playing, and then releases it.
            mp.stop()
            dialog.dismiss()
        }

        // ── SeekBar 拖动 ──────────────────────────────────────────────────

        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Only drags update the label here; the poller sets the label itself when it moves
                // the bar.
                if (fromUser) {
                    tvCurrent.text = formatTime(progress)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                isUserSeeking = true
            }

            // The seek is applied only when the drag ends, and the progress value is already in
            // milliseconds.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                isUserSeeking = false
                if (isPrepared) {
                    mp.seekTo(seekBar?.progress ?: 0)
                }
            }
        })

        // 显示 Dialog 并设置数据源
        dialog.show()

        // setDataSource can throw on a bad URL; dismissing the dialog then releases the unprepared
        // player through stop().
        try {
            mp.setDataSource(url)
            mp.prepareAsync()
        } catch (e: Exception) {
            Toast.makeText(context, "无法加载音频：${e.message}", Toast.LENGTH_LONG).show()
            dialog.dismiss()
        }
    }

    /**
     * 停止播放并释放资源
     */
    fun stop() {
        stopProgressUpdate()
        mediaPlayer?.apply {
            // Exceptions are swallowed so that the reference below is cleared even if stop() or
            // release() fails.
            try {
                if (isPlaying) stop()
                release()
            } catch (_: Exception) {
            }
        }
        mediaPlayer = null
        currentUrl = null
    }

    // ── 进度更新 ─────────────────────────────────────────────────────────

    private fun startProgressUpdate(
        mp: MediaPlayer,
        seekBar: SeekBar,
        tvCurrent: TextView,
        isUserSeeking: () -> Boolean
    ) {
        // Guarantees that at most one polling loop is posted.
        stopProgressUpdate()
        progressRunnable = object : Runnable {
            override fun run() {
                try {
                    // While paused or while the user drags, the tick does nothing but still
                    // reschedules; exceptions such as isPlaying on a released player are
                    // swallowed.
                    if (mp.isPlaying && !isUserSeeking()) {
                        val pos = mp.currentPosition
                        seekBar.progress = pos
                        tvCurrent.text = formatTime(pos)
                    }
                } catch (_: Exception) {
                }
                // Reposts itself every 500 ms until stopProgressUpdate() removes it.
                handler.postDelayed(this, 500)
            }
        }
        handler.postDelayed(progressRunnable!!, 500)
    }

    private fun stopProgressUpdate() {
        progressRunnable?.let { handler.removeCallbacks(it) }
        progressRunnable = null
    }

    /**
     * Truncates to whole seconds, and minutes are not capped: 185000 gives "03:05", 3725000 gives
     * "62:05".
     */
    private fun formatTime(ms: Int): String {
        val totalSec = ms / 1000
        val min = totalSec / 60
        val sec = totalSec % 60
        return String.format(Locale.getDefault(), "%02d:%02d", min, sec)
    }
}
