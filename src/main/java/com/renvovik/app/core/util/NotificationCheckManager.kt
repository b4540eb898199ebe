package com.renvovik.app.core.util

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.renvovik.app.R
import com.renvovik.app.ui.NotificationActivity
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object NotificationCheckManager {

    private const val PREFS = "notification_check_prefs"
    private const val KEY_HAS_UNREAD = "has_unread"
    private const val KEY_UNREAD_COUNT = "unread_count"
    private const val KEY_LAST_CHECK_TS = "last_check_ts"
    private const val KEY_SEEN_FINGERPRINTS = "seen_fingerprints"
    private const val KEY_BASELINE_SET = "baseline_established"

    private const val MIN_INTERVAL_MS = 60_000L       // onResume 节流：60 秒
    private const val BG_THRESHOLD_MS = 2_000L        // 后台回前台判定：2 秒
    private const val POLL_INTERVAL_MS = 90_000L      // 定时轮询：90 秒

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val handler = Handler(Looper.getMainLooper())

    @Volatile
    private var checking = false
    @Volatile
    private var dialogShownThisResume = false
    @Volatile
    private var lastPauseTs: Long = 0L
    @Volatile
    private var currentActivity: Activity? = null
    @Volatile
    private var pollRunning = false

    // ========== Fingerprint ==========

    private fun fingerprint(pluginId: String, community: String, title: String, content: String): String {
        val raw = "$pluginId|$community|$title|$content"
        val digest = MessageDigest.getInstance("MD5")
            .digest(raw.toByteArray())
        return digest.joinToString("") { "%02x".format(it) }.take(16)
    }

    // ========== Lifecycle Callbacks ==========

    fun onActivityResumed(activity: Activity) {
        currentActivity = activity
        val now = System.currentTimeMillis()
        val cameFromBackground = lastPauseTs == 0L || (now - lastPauseTs > BG_THRESHOLD_MS)

        val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        // 从持久化值恢复角标
        val persistedUnread = prefs.getInt(KEY_UNREAD_COUNT, 0)
        updateBadge(activity, persistedUnread)

        // NotificationActivity 不做弹窗检查，但触发轮询
        if (activity is com.renvovik.app.ui.NotificationActivity) {
            startPolling()
            return
        }

        // 非消息中心页面：启动轮询 + 做弹窗检查
        startPolling()

        if (checking || dialogShownThisResume) return

        val lastCheckTs = prefs.getLong(KEY_LAST_CHECK_TS, 0L)
        if (!cameFromBackground && (now - lastCheckTs) < MIN_INTERVAL_MS) return

        performCheck(activity, cameFromBackground, fromPolling = false)
    }

    fun onActivityPaused() {
        lastPauseTs = System.currentTimeMillis()
        dialogShownThisResume = false
    }

    fun onActivityDestroyed(activity: Activity) {
        if (currentActivity === activity) {
            currentActivity = null
        }
        if (currentActivity == null) {
            stopPolling()
        }
    }

    // ========== Polling ==========

    private fun startPolling() {
        if (pollRunning) return
        pollRunning = true
        handler.postDelayed(pollRunnable, POLL_INTERVAL_MS)
    }

    private fun stopPolling() {
        pollRunning = false
        handler.removeCallbacks(pollRunnable)
    }

    private val pollRunnable = object : Runnable {
        override fun run() {
            // 即使本次已弹过窗，轮询也照常检查并刷新角标
            val activity = currentActivity
            if (activity != null && !activity.isFinishing && !checking) {
                // 节流：距离上次检查不足60秒则跳过本次检查
                val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                val lastCheckTs = prefs.getLong(KEY_LAST_CHECK_TS, 0L)
                if (System.currentTimeMillis() - lastCheckTs >= MIN_INTERVAL_MS) {
                    performCheck(activity, backToFront = false, fromPolling = true)
                }
            }
            if (pollRunning) {
                handler.postDelayed(this, POLL_INTERVAL_MS)
            }
        }
    }

    // ========== Core Check ==========

    private fun performCheck(activity: Activity, backToFront: Boolean, fromPolling: Boolean = false) {
        checking = true
        // 本次回到前台已经弹过窗 → 非轮询的检查不再重复进行
        if (!fromPolling && dialogShownThisResume) {
            checking = false
            return
        }

        scope.launch {
            try {
                val notifications = withContext(Dispatchers.IO) { NotificationAggregator.fetchAll() }

                val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                prefs.edit().putLong(KEY_LAST_CHECK_TS, System.currentTimeMillis()).apply()

                val totalCount = notifications.size

                // 更新未读状态
                prefs.edit()
                    .putBoolean(KEY_HAS_UNREAD, totalCount > 0)
                    .putInt(KEY_UNREAD_COUNT, totalCount)
                    .apply()
                updateBadge(activity, totalCount)

                if (totalCount == 0) {
                    // An empty first check is the baseline too, so the first messages after it are new.
                    prefs.edit().putBoolean(KEY_BASELINE_SET, true).apply()
                    checking = false
                    return@launch
                }

                // 计算指纹集
                val currentFps = notifications.map { n ->
                    fingerprint(n.pluginId, n.community, n.title, n.content)
                }.toSet()

                val seenFpsRaw = prefs.getString(KEY_SEEN_FINGERPRINTS, "") ?: ""
                val seenFps = if (seenFpsRaw.isEmpty()) emptySet() else seenFpsRaw.split("|").toSet()

                val baselineEstablished = prefs.getBoolean(KEY_BASELINE_SET, false)

                if (!baselineEstablished) {
                    // 首次检查 → 建立基线，不弹窗
                    prefs.edit()
                        .putString(KEY_SEEN_FINGERPRINTS, currentFps.joinToString("|"))
                        .putBoolean(KEY_BASELINE_SET, true)
                        .apply()
                    checking = false
                    return@launch
                }

                // 新消息 = 当前指纹 - 已见指纹
                val newFps = currentFps - seenFps

                if (newFps.isNotEmpty()) {
                    // 找出新消息对应的社区
                    val newCommunities = notifications
                        .filter { n ->
                            newFps.contains(fingerprint(n.pluginId, n.community, n.title, n.content))
                        }
                        .map { it.community }
                        .distinct()
                        .sorted()

                    if (newCommunities.isNotEmpty()) {
                        dialogShownThisResume = true
                        showDialog(activity, newCommunities, totalCount)
                    }

                    // 更新已见指纹集：并集
                    val merged = seenFps + newFps
                    prefs.edit()
                        .putString(KEY_SEEN_FINGERPRINTS, merged.joinToString("|"))
                        .apply()
                }
            } catch (_: Exception) {
                // 检查失败时静默忽略
            } finally {
                checking = false
            }
        }
    }

    // ========== Public API ==========

    fun markAllRead(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.edit()
            .putBoolean(KEY_HAS_UNREAD, false)
            .putInt(KEY_UNREAD_COUNT, 0)
            .apply()
        if (context is Activity) {
            updateBadge(context, 0)
        }
    }

    // ========== UI Helpers ==========

    private fun updateBadge(activity: Activity, unreadCount: Int) {
        activity.runOnUiThread {
            try {
                val badge = activity.findViewById<TextView>(R.id.badgeNotifications)
                val btn = activity.findViewById<Button>(R.id.btnNotifications)

                // 每次恢复按钮的固定文本
                btn?.text = "社区消息中心"

                if (unreadCount > 0) {
                    badge?.visibility = View.VISIBLE
                    val text = if (unreadCount > 99) "99+" else "$unreadCount"
                    badge?.text = text
                    btn?.contentDescription = "社区消息中心，${text}条未读消息，双击查看"
                } else {
                    badge?.visibility = View.GONE
                    badge?.text = ""
                    btn?.contentDescription = "社区消息中心，查看各社区的消息汇总"
                }
            } catch (_: Exception) {}
        }
    }

    private fun showDialog(activity: Activity, communities: List<String>, unreadCount: Int) {
        if (activity.isFinishing) return

        val msg = if (communities.size == 1) {
            "${communities[0]}有新消息，共${unreadCount}条未读，请注意查看"
        } else {
            buildString {
                append("以下社区有新消息：\n")
                communities.forEach { append("• $it\n") }
                append("请注意查看")
            }
        }

        activity.runOnUiThread {
            try {
                AlertDialog.Builder(activity)
                    .setTitle("新消息提醒")
                    .setMessage(msg)
                    .setCancelable(false)
                    .setPositiveButton("前往查看") { _, _ ->
                        activity.startActivity(Intent(activity, NotificationActivity::class.java))
                    }
                    .setNegativeButton("稍后再说", null)
                    .show()
            } catch (_: Exception) {}
        }
    }
}
