/*
 * Immutable thread record holding its PostItem list; reply and view counts default to zero, edit
 * flags to false, fid to empty.
 */
package com.mineto.forum.plugin.base.model

data class ThreadDetail(
    val tid: String,
    val title: String,
    val author: String,
    val authorId: String = "",
    val postTime: String,
    val content: String,
    val fid: String = "",
    val replyCount: Int = 0,
    val viewCount: Int = 0,
    val posts: List<PostItem> = emptyList(),
    val canEdit: Boolean = false,
    val canDelete: Boolean = false
)
