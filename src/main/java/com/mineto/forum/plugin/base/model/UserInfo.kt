/*
 * Minimal user identity value; avatar defaults to an empty string when not supplied.
 */
package com.mineto.forum.plugin.base.model

data class UserInfo(
    val uid: String,
    val username: String,
    val avatar: String = ""
)
