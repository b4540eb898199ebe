package com.renvovik.app.core.util

/** 单条黑名单记录 */
data class BlockEntry(val pluginId: String, val uid: String, val name: String, val addedAt: Long)
