package com.mineto.forum.plugin.base.model

/**
 * A thread type (category) of a forum, picked when posting there.
 */
data class ForumType(
    val id: String,
    val name: String
)
