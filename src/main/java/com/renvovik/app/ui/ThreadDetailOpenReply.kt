/*
 * Opens the reply screen for the current thread, sending the user to the login screen instead when
 * the adapter reports no session.
 */
package com.renvovik.app.ui

import android.content.Intent

import com.mineto.forum.plugin.base.IForumAdapter

/**
 * 打开回复页面。若未登录则跳转登录页。
 *
 * @param quoteText 引用文本，非空时传给回复页
 * @param replyPid 被回复的楼层 pid，非空时传给回复页
 */
internal suspend fun openReply(plugin: IForumAdapter, activity: ThreadDetailActivity, quoteText: String = "", replyPid: String? = null) {
    // When logged out, only LoginActivity is started, with plugin_id so it logs into the same
    // forum; the reply screen is not opened after login.
    if (!plugin.isLogin()) {
        val intent = Intent(activity, LoginActivity::class.java)
        intent.putExtra("plugin_id", activity.pluginId)
        activity.startActivity(intent)
        return
    }
    val intent = Intent(activity, PostActivity::class.java).apply {
        putExtra("plugin_id", activity.pluginId)
        putExtra("tid", activity.tid)
        putExtra("is_reply", true)
        // Optional extras are added only when set, so PostActivity sees no key rather than an
        // empty value; replyPid "" is left out just like null.
        if (quoteText.isNotEmpty()) {
            putExtra("quote_text", quoteText)
        }
        if (!replyPid.isNullOrEmpty()) {
            putExtra("reply_to_pid", replyPid)
        }
    }
    activity.startActivity(intent)
}
