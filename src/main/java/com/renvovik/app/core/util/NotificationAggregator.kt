/*
 * Gathers unread notifications from every forum adapter the plugin manager returns into one list,
 * working on the IO dispatcher. Adapters are queried one after another, and each gets up to 8000
 * ms; one that times out or throws adds nothing, and the remaining adapters still run.
 */
package com.renvovik.app.core.util

import com.mineto.forum.plugin.base.ForumNotification
import com.mineto.forum.plugin.base.PluginManager

/**
 * 通知聚合器：从每个论坛插件的 forumAdapter 拉取消息，汇总展示。
 * 内部切换到 IO 线程执行，每个插件最多等待 8 秒。
 */
object NotificationAggregator {

    suspend fun fetchAll(): List<ForumNotification> {
        return kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        val result = mutableListOf<ForumNotification>()
        PluginManager.getInstance().getAllForumAdapters().forEach { adapter ->
            try {
                val items = kotlinx.coroutines.withTimeoutOrNull(8000) {
                    adapter.getUnreadNotifications()
                }
                if (items != null) {
                    result.addAll(items)
                }
            } catch (_: Exception) {
            }
        }
        result
        }
    }
}
