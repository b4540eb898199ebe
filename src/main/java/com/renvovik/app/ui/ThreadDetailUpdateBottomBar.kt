/*
 * Shows the bottom reply bar only when the adapter reports a logged-in user.
 */
package com.renvovik.app.ui

import android.view.View

import com.mineto.forum.plugin.base.IForumAdapter

/**
 * 更新底部回复栏的显示状态。
 * 未登录时隐藏，已登录时显示。
 */
internal suspend fun updateBottomBarVisibility(plugin: IForumAdapter, activity: ThreadDetailActivity) {
    try {
        // If isLogin throws, the catch below leaves the bar visible rather than hidden.
        val loggedIn = plugin.isLogin()
        activity.bottomReplyBar.visibility = if (loggedIn) View.VISIBLE else View.GONE
    } catch (_: Exception) {
        // 异常时默认显示
        activity.bottomReplyBar.visibility = View.VISIBLE
    }
}
