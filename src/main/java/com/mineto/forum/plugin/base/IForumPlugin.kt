/*
 * Base plugin contract: identity fields, init with an Android Context, and release.
 */
package com.mineto.forum.plugin.base

import android.content.Context

/**
 * 论坛插件基础接口
 */
interface IForumPlugin {
    val pluginId: String
    val pluginName: String
    val pluginVersion: String

    /** 初始化插件 */
    fun init(context: Context)
    /** 销毁插件 */
    fun release()
}
