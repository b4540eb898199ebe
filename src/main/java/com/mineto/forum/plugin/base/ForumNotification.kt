package com.mineto.forum.plugin.base

/**
 * 各插件可上报的未读通知
 */
data class ForumNotification(
    val pluginId: String,      // 上报来源 ID
    val community: String,     // 上报来源的社区名称
    val title: String,
    val content: String,
    val jumpable: Boolean = false,
    val tid: String = ""
)
