/*
 * Immutable record of one stored login; addedAt defaults to construction time in milliseconds.
 */
package com.mineto.forum.plugin.base.model

data class AccountSession(
    val accountId: String,
    val pluginId: String,
    val displayName: String,
    val accountKey: String,
    val sessionData: Map<String, String>,
    val addedAt: Long = System.currentTimeMillis()
)
