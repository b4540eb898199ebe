/*
 * Immutable record of one post, held in ThreadDetail.posts; isOwn, canEdit and canDelete default
 * to false, contentFormat to "text".
 */
package com.mineto.forum.plugin.base.model

data class PostItem(
    val pid: String,
    val author: String,
    val authorId: String = "",
    val postTime: String,
    val content: String,
    val floor: Int,
    val isAuthor: Boolean,
    val isOwn: Boolean = false,
    val canEdit: Boolean = false,
    val canDelete: Boolean = false,
    val contentFormat: String = "text",
    val floorLabel: String = ""
)
