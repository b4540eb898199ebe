/*
 * Immutable forum record; only fid, name and url must be supplied.
 */
package com.mineto.forum.plugin.base.model

data class ForumInfo(
    val fid: String,
    val name: String,
    val url: String,
    val description: String = "",
    val parentId: String = "",
    val types: List<ForumType> = emptyList()
)
