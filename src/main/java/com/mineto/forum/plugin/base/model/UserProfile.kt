/*
 * Immutable user profile snapshot holding counters, status flags and a free-form string map for
 * extra fields.
 */
package com.mineto.forum.plugin.base.model

/**
 * Only uid and username are required; counters default to zero.
 */
data class UserProfile(
    val uid: String,
    val username: String,
    val groupName: String = "",
    val threads: Int = 0,
    val posts: Int = 0,
    val credits: Int = 0,
    val follows: Int = 0,
    val followeds: Int = 0,
    val sign: String = "",
    val regDate: String = "",
    val lastActive: String = "",
    val isOnline: Boolean = false,
    val isFollowing: Boolean = false,
    val attendanceNum: Int = 0,
    val attendanceCredits: Int = 0,
    val extra: Map<String, String> = emptyMap()
)
