/*
 * Defines what a forum backend must provide on top of the plugin lifecycle: identity, login,
 * browsing, posting and optional social features. Within this interface only forumName, domain,
 * isLogin, login, logout, getHomeForums, getThreadList, getThreadDetail, replyThread and
 * postThread lack a default. Most optional operations default to a failed Result carrying a
 * user-facing message, and many have a matching supports flag that defaults to false, so callers
 * can check the flag before offering the action. The format helpers build the markup text that
 * replies and posts embed.
 */
package com.mineto.forum.plugin.base

import com.mineto.forum.plugin.base.model.ForumInfo
import com.mineto.forum.plugin.base.model.PostItem
import com.mineto.forum.plugin.base.model.ThreadDetail
import com.mineto.forum.plugin.base.model.ThreadItem
import com.mineto.forum.plugin.base.model.UserProfile

/**
 * 论坛适配器接口
 */
interface IForumAdapter : IForumPlugin {

    val forumName: String
    val domain: String
    val requiresLogin: Boolean get() = false
    val registerUrl: String get() = ""
    val supportsUserCenter: Boolean get() = false
    val supportDelete: Boolean get() = false

    /**
     * Defaults to an empty string, so an adapter that doesn't override it exposes no thread link.
     */
    fun getThreadUrl(tid: String): String = ""
    fun isSupport(url: String): Boolean = url.contains(domain, ignoreCase = true)

    suspend fun isLogin(): Boolean
    suspend fun login(account: String, credential: String): Result<Boolean>
    suspend fun logout()

    val supportsAddFriend: Boolean get() = false

    /** 论坛侧所要求的账号名提示 */
    val accountHint: String get() = "账号"

    /** 获取当前登录用户 UID (若不支持返回空) */
    fun getCurrentUid(): String = ""

    suspend fun getHomeForums(): Result<List<ForumInfo>>
    /**
     * Returns a plain list rather than a Result, and the default reports no notifications.
     */
    suspend fun getUnreadNotifications(): List<ForumNotification> = emptyList()
    suspend fun getThreadList(fid: String, page: Int = 1): Result<List<ThreadItem>>
    suspend fun getThreadDetail(tid: String, page: Int = 1): Result<ThreadDetail>

    suspend fun replyThread(tid: String, content: String, replyToPid: String? = null): Result<Boolean>

    suspend fun postThread(fid: String, title: String, content: String, typeid: String = ""): Result<Boolean>

    suspend fun searchThreads(keyword: String, page: Int = 1): Result<List<ThreadItem>> =
        Result.failure(Exception("该社区暂不支持搜索"))

    /**
     * These five flags follow supportsUserCenter, so enabling it turns all of them on unless one
     * is overridden.
     */
    val supportsFriends: Boolean get() = supportsUserCenter
    val supportsFans: Boolean get() = supportsUserCenter
    val supportsFollow: Boolean get() = supportsUserCenter
    val supportsUserPosts: Boolean get() = supportsUserCenter
    val supportsUserThreads: Boolean get() = supportsUserCenter

    val supportsCheckIn: Boolean get() = false

    suspend fun checkIn(): Result<String> = Result.failure(Exception("该社区暂不支持签到"))

    /**
     * The default reads the device's local clock (0–23), not the forum server; override it to use
     * the forum's own time.
     */
    suspend fun getServerHour(): Int = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY)

    suspend fun getUserProfile(uid: String): Result<UserProfile> = Result.failure(Exception("该社区暂不支持查看用户资料"))
    suspend fun getUserThreads(uid: String, page: Int = 1): Result<List<ThreadItem>> = Result.failure(Exception("该社区暂不支持查看用户主题"))
    suspend fun getUserPosts(uid: String, page: Int = 1): Result<List<ThreadItem>> = Result.failure(Exception("该社区暂不支持查看用户回复"))
    suspend fun getFriends(uid: String, page: Int = 1): Result<List<UserProfile>> = Result.failure(Exception("该社区暂不支持查看好友"))
    suspend fun getFans(uid: String, page: Int = 1): Result<List<UserProfile>> = Result.failure(Exception("该社区暂不支持查看粉丝"))
    suspend fun addFriend(uid: String, remark: String): Result<Boolean> = Result.failure(Exception("该社区暂不支持加好友"))
    suspend fun followUser(uid: String): Result<Boolean> = Result.failure(Exception("该社区暂不支持关注"))
    suspend fun unfollowUser(uid: String): Result<Boolean> = Result.failure(Exception("该社区暂不支持取消关注"))

    suspend fun deleteThread(tid: String): Result<Boolean> = Result.failure(Exception("该社区暂不支持删除帖子"))

    suspend fun deletePost(pid: String): Result<Boolean> = Result.failure(Exception("该社区暂不支持删除回帖"))

    val supportsReplyPagination: Boolean get() = false

    /**
     * Unlike most defaults here, this succeeds with an empty list instead of failing, so a caller
     * paging through replies simply gets no more items.
     */
    suspend fun loadMoreReplies(tid: String, page: Int): Result<List<PostItem>> =
        Result.success(emptyList())

    val supportsSmsLogin: Boolean get() = false

    suspend fun sendSmsCode(phone: String, type: String = "LOGIN"): Result<Boolean> =
        Result.failure(Exception("该社区暂不支持短信验证码"))

    suspend fun loginWithSms(phone: String, code: String): Result<Boolean> =
        Result.failure(Exception("该社区暂不支持短信登录"))

    suspend fun editThread(tid: String, title: String, content: String): Result<Boolean> =
        Result.failure(Exception("该社区暂不支持编辑帖子"))

    suspend fun editPost(pid: String, content: String): Result<Boolean> =
        Result.failure(Exception("该社区暂不支持编辑回帖"))

    fun formatLink(url: String, desc: String) = "[url=${url}]${desc}[/url]"
    fun formatQuote(floor: Int, author: String, content: String): String {
        val floorStr = if (floor <= 0) "楼主" else "${floor}楼"
        return "引用 ${floorStr} @${author}：\n「${content.take(80)}」\n—————\n"
    }
    fun formatAudio(url: String, desc: String) = "[audio]${url}|${desc}[/audio]"
}
