/*
 * Tracks how often and how repetitively the user posts, keeping counters in a private
 * SharedPreferences file so they survive restarts. checkBehavior only reads that state and returns
 * whether to pause, along with warning texts; recordPost writes the state, so callers check before
 * posting and record afterwards. Rate limits use fixed windows that begin at the first post after
 * the previous window expired, not sliding windows. Duplicate content is judged against the last
 * ten recorded posts.
 */
package com.renvovik.app.core.security

import android.content.Context
import android.content.SharedPreferences

/**
 * 用户行为监控
 *
 * 监控用户操作频率和重复操作。
 */
class BehaviorMonitor(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences("behavior_monitor", Context.MODE_PRIVATE)

    companion object {
        private const val KEY_LAST_POST_TIME = "last_post_time"
        private const val KEY_LAST_POST_CONTENT = "last_post_content"
        private const val KEY_REPEAT_COUNT = "repeat_count"
        private const val KEY_POST_COUNT_1MIN = "post_count_1min"
        private const val KEY_POST_COUNT_5MIN = "post_count_5min"
        private const val KEY_POST_COUNT_WINDOW_START_1MIN = "post_window_start_1min"
        private const val KEY_POST_COUNT_WINDOW_START_5MIN = "post_window_start_5min"
        private const val KEY_RECENT_POSTS = "recent_posts"

        // The thresholds are inclusive: once five posts are recorded in the current 1-minute
        // window, the next check warns.
        const val WARNING_1MIN = 5
        const val WARNING_5MIN = 15
        const val REPEAT_WARNING = 3
    }

    /**
     * 检查发帖行为
     */
    fun checkBehavior(content: String): Pair<Boolean, List<String>> {
        val warnings = mutableListOf<String>()
        val now = System.currentTimeMillis()

        // 检查 1 分钟频率
        val window1minStart = prefs.getLong(KEY_POST_COUNT_WINDOW_START_1MIN, 0)
        var count1min = prefs.getInt(KEY_POST_COUNT_1MIN, 0)
        // An unset window start reads as 0, so on first use the elapsed time is huge and the count
        // is treated as 0; stale counts are only zeroed locally and not written back here.
        if (now - window1minStart > 60000) {
            count1min = 0
        }

        // 检查 5 分钟频率
        val window5minStart = prefs.getLong(KEY_POST_COUNT_WINDOW_START_5MIN, 0)
        var count5min = prefs.getInt(KEY_POST_COUNT_5MIN, 0)
        if (now - window5minStart > 300000) {
            count5min = 0
        }

        // 检查重复内容
        val recentPosts = getRecentPosts()
        // Counts exact matches anywhere in the stored history; for example, [a, b, a, a] checked
        // with a gives 3, which reaches REPEAT_WARNING.
        val repeatCount = recentPosts.count { it == content }

        if (count1min >= WARNING_1MIN) {
            warnings.add("1分钟内已操作${count1min}次，建议减缓操作频率，避免被社区判定异常")
        }

        if (count5min >= WARNING_5MIN) {
            warnings.add("5分钟内已操作${count5min}次，建议休息后再操作")
        }

        if (repeatCount >= REPEAT_WARNING) {
            warnings.add("检测到连续发布重复内容，请注意遵守社区规范")
        }

        // A single warning of any kind is enough to request a pause.
        val shouldPause = warnings.isNotEmpty()
        return Pair(shouldPause, warnings)
    }

    /**
     * 记录发帖行为
     */
    fun recordPost(content: String) {
        val now = System.currentTimeMillis()

        // 更新 1 分钟窗口
        val window1minStart = prefs.getLong(KEY_POST_COUNT_WINDOW_START_1MIN, 0)
        var count1min = prefs.getInt(KEY_POST_COUNT_1MIN, 0)
        // An expired window restarts at this post; for example, with the window started at 0 s, a
        // post at 61 s gives 61000 > 60000, so the count resets, the window restarts at 61 s, and
        // the count saved below is 1.
        if (now - window1minStart > 60000) {
            count1min = 0
            prefs.edit().putLong(KEY_POST_COUNT_WINDOW_START_1MIN, now).apply()
        }

        // 更新 5 分钟窗口
        val window5minStart = prefs.getLong(KEY_POST_COUNT_WINDOW_START_5MIN, 0)
        var count5min = prefs.getInt(KEY_POST_COUNT_5MIN, 0)
        if (now - window5minStart > 300000) {
            count5min = 0
            prefs.edit().putLong(KEY_POST_COUNT_WINDOW_START_5MIN, now).apply()
        }

        // The counts are always the possibly reset value plus one, stored after any new window
        // start.
        prefs.edit()
            .putLong(KEY_LAST_POST_TIME, now)
            .putInt(KEY_POST_COUNT_1MIN, count1min + 1)
            .putInt(KEY_POST_COUNT_5MIN, count5min + 1)
            .putString(KEY_LAST_POST_CONTENT, content)
            .apply()

        // 保存最近发帖（最多 10 条）
        val recentPosts = getRecentPosts().toMutableList()
        recentPosts.add(content)
        // Because one post is added per call and the oldest is dropped past ten, the history never
        // holds more than ten posts.
        if (recentPosts.size > 10) {
            recentPosts.removeAt(0)
        }
        // Posts are joined with the NUL character and split on the same character in
        // getRecentPosts.
        prefs.edit().putString(KEY_RECENT_POSTS, recentPosts.joinToString("\u0000")).apply()
    }

    private fun getRecentPosts(): List<String> {
        val raw = prefs.getString(KEY_RECENT_POSTS, "") ?: ""
        // Without this check, splitting an empty string would give one empty entry that could
        // match empty content.
        if (raw.isEmpty()) return emptyList()
        return raw.split("\u0000")
    }
}
