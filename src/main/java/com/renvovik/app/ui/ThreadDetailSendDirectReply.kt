/*
 * Sends a reply to the current thread; on success it records the post, clears the input and
 * reloads, and in both outcomes it restores the send button.
 */
package com.renvovik.app.ui

import android.widget.Toast

import com.mineto.forum.plugin.base.IForumAdapter
import com.renvovik.app.core.security.AntiCheatManager
import com.renvovik.app.core.security.BehaviorMonitor

/**
 * 发送直接回复。
 */
internal suspend fun sendDirectReply(plugin: IForumAdapter, activity: ThreadDetailActivity, content: String, targetPid: String?) {
    val result = plugin.replyThread(activity.tid, content, targetPid)
    result.onSuccess {
        Toast.makeText(activity, "回复成功", Toast.LENGTH_SHORT).show()
        AntiCheatManager.onPostAction(activity, "reply_success", content, activity.pluginId)
        BehaviorMonitor(activity).recordPost(content)
        activity.speak("回复成功", true)
        activity.etReplyContent.text.clear()
        activity.replyToPid = null
        // Set before loadDetail so the jump to the new reply runs once the reloaded thread is
        // shown.
        activity.pendingAfterReload = { activity.performReplyJump() }
        activity.loadDetail()
    }
    result.exceptionOrNull()?.let {
        Toast.makeText(activity, "回复失败：${it.message}", Toast.LENGTH_LONG).show()
        activity.speak("回复失败：${it.message}", true)
    }
    // Reset after both branches, so a failed send does not leave the button locked in its sending
    // state.
    activity.isSending = false
    activity.btnSendReply.isEnabled = true
    activity.btnSendReply.text = "发送"
}
