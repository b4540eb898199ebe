/*
 * Deletes a post through the forum adapter for the activity's plugin, then reports the outcome by
 * toast and speech and either closes the screen or reloads the thread.
 */
package com.renvovik.app.ui

import android.widget.Toast

import com.mineto.forum.plugin.base.PluginManager
import com.mineto.forum.plugin.base.model.PostItem

/**
 * 删除楼层或帖子。
 */
internal suspend fun deletePostFromThread(activity: ThreadDetailActivity, post: PostItem) {
    // Returns silently, with no feedback, when no adapter is registered for the plugin id.
    val plugin = PluginManager.getInstance().getForumAdapter(activity.pluginId) ?: return
    // When post.isAuthor is true, the whole thread is deleted by the activity's tid; otherwise
    // only this post is deleted by its pid.
    val result = if (post.isAuthor) {
        plugin.deleteThread(activity.tid)
    } else {
        plugin.deletePost(post.pid)
    }
    result.onSuccess {
        Toast.makeText(activity, "删除成功", Toast.LENGTH_SHORT).show()
        // A deleted thread no longer exists, so the activity finishes; a deleted floor only needs
        // the detail reloaded.
        if (post.isAuthor) {
            activity.speakAndFinish("删除成功")
        } else {
            activity.speak("删除成功", true)
            activity.loadDetail()
        }
    }
    result.exceptionOrNull()?.let {
        Toast.makeText(activity, "删除失败：${it.message}", Toast.LENGTH_LONG).show()
        activity.speak("删除失败：${it.message}", true)
    }
}
