package com.renvovik.app.core.base

import android.content.Context

/**
 * 尾巴管理器 — 社区发帖自动拼装尾巴
 */
object TailManager {

    /**
     * 追加尾巴到帖子内容
     * @param content 帖子正文
     * @return 拼装尾巴后的完整内容
     */
    fun appendTail(content: String): String {
        // Hands off to the plugin object of the same name; the full package path keeps it apart
        // from this object.
        return com.mineto.forum.plugin.base.util.TailManager.appendTail(content)
    }

    /** 初始化（当前无操作） */
    fun init(context: Context) {
    }
}
