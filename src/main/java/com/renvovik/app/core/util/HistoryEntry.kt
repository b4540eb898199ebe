/*
 * Holds one history row as getAll reads it back.
 */
package com.renvovik.app.core.util

data class HistoryEntry(
    val id: Long,
    val pluginId: String,
    val tid: String,
    val title: String,
    val author: String,
    val viewTime: Long
)
