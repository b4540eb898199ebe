/*
 * Immutable record of one forum thread; only tid and title are required, and all other fields have
 * defaults.
 */
package com.mineto.forum.plugin.base.model

data class ThreadItem(
    val tid: String,
    val title: String,
    val author: String = "匿名",
    val authorId: String = "",
    val lastReplyTime: String = "",
    val replyCount: Int = 0,
    val viewCount: Int = 0,
    val url: String = "",
    val fid: String = "",
    val isTop: Boolean = false,
    val isEssence: Boolean = false
)
