/*
 * Adapts a forum's HTTP API to the IForumAdapter interface. Each public operation builds a
 * parameter map and sends it through apiGet or apiPost. It then tests the reply with isSuccess,
 * and on failure lets checkAuth end the session before raising the server's message. init must run
 * first: it loads the saved auth token and uid and builds the OkHttp client that every request
 * uses. login sets and saves that session, while logout and a 1001 status clear it. Replies become
 * untyped maps, either from a %-prefixed text line or from Gson, so numbers arrive as Double and
 * are read through toIntSafe.
 */
package com.branovo.plugin.zhengdu

import android.content.Context
import com.mineto.forum.plugin.base.IForumAdapter
import com.mineto.forum.plugin.base.model.ForumInfo
import com.mineto.forum.plugin.base.model.ForumType
import com.mineto.forum.plugin.base.model.PostItem
import com.mineto.forum.plugin.base.model.ThreadDetail
import com.mineto.forum.plugin.base.model.ThreadItem
import com.mineto.forum.plugin.base.model.UserProfile
import com.mineto.forum.plugin.base.util.TailManager
import com.google.gson.Gson
import java.io.IOException
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient

class ZhengduPlugin : IForumAdapter {

    override val pluginId = "plugin_zhengdu"
    override val pluginName = "争渡论坛"
    override val pluginVersion = "1.0.0"
    override val domain = "zd.hk"
    override val forumName = "争渡论坛"
    override val requiresLogin = true

    /**
     * A getter rather than a stored initializer, because initializers run in declaration order and
     * baseUrl is declared below; a stored copy taken here would still be null.
     */
    override val registerUrl get() = baseUrl

    override val accountHint = "邮箱或用户名"
    override val supportsUserCenter = true
    override val supportsCheckIn = true
    override val supportDelete = false
    override val supportsReplyPagination = true

    /**
     * Prefix for every request URL and for the links built into forums and threads; it must end
     * with a slash because paths are appended directly.
     */
    private val baseUrl = "https://www.zd.hk/"
    /**
     * Sent with every request by commonParams, whether or not the call needs a login.
     */
    private val appKey = "YOUR_APP_KEY"
    private val secretKey = "YOUR_SECRET_KEY"
    private val gson = Gson()

    /**
     * Session token sent as the auth parameter. Empty means logged out: commonParams then omits it
     * and isLogin answers false without a request.
     */
    private var auth: String = ""
    /**
     * Compared with each post's uid to flag the user's own posts, and sent by checkIn; empty
     * disables both the own-post match and isLogin's profile lookup.
     */
    private var _currentUid: String = ""
    override fun getCurrentUid(): String = _currentUid

    /**
     * Held only to reach shared preferences; while it is null (before init or after release),
     * login keeps the session in memory but does not save it.
     */
    private var appContext: Context? = null
    /**
     * lateinit, so any request made before init throws instead of sending.
     */
    private lateinit var okHttpClient: OkHttpClient

    override fun init(context: Context) {
        appContext = context.applicationContext
        // The same preferences file is read here, written by login and release, and wiped by
        // logout.
        val sp = context.getSharedPreferences("plugin_zhengdu", Context.MODE_PRIVATE)
        auth = sp.getString("auth", "") ?: ""
        _currentUid = sp.getString("uid", "") ?: ""
        // Shared by apiGet and apiPost; calls wait up to 15 s to connect and 30 s for data, and
        // redirects are followed.
        okHttpClient = okhttp3.OkHttpClient.Builder()
            .connectTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
            .readTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
            .followRedirects(true)
            .addInterceptor { chain -> chain.proceed(chain.request()) }
            .build()
    }

    /**
     * Writes the in-memory session back, so a token cleared by checkAuth is also saved as empty.
     * appContext is dropped afterwards, so later logins are not saved.
     */
    override fun release() {
        val sp = appContext?.getSharedPreferences("plugin_zhengdu", Context.MODE_PRIVATE)
        sp?.edit()?.putString("auth", auth)?.putString("uid", _currentUid)?.apply()
        appContext = null
    }

    /**
     * Parameters common to every call. auth is added only when needAuth is set and a token exists,
     * so login can send none even while an old token is held.
     */
    private fun commonParams(needAuth: Boolean = true): MutableMap<String, String> {
        val map = mutableMapOf<String, String>()
        map["format"] = "json"
        map["appkey"] = appKey
        map["seckey"] = secretKey
        if (needAuth && auth.isNotEmpty()) map["auth"] = auth
        return map
    }

    /**
     * Sends a GET with all parameters in the query string and returns the parsed map. Network, I/O
     * and parse errors become a failed Result rather than being thrown.
     */
    private suspend fun apiGet(
        path: String,
        extraParams: Map<String, String> = emptyMap(),
        needAuth: Boolean = true
    ): Result<Map<String, Any?>> = withContext(Dispatchers.IO) {
        runCatching {
            // Common parameters go in first; putAll then lets an extra parameter with the same key
            // replace a common one.
            val params = commonParams(needAuth)
            params.putAll(extraParams)
            val urlBuilder = StringBuilder("${baseUrl}$path?")
            // Only values are URL-encoded, so keys must already be URL-safe. For example, page=2
            // and keyword "a b" give "...&page=2&keyword=a+b&"; the trailing & is trimmed next.
            params.forEach { (k, v) -> urlBuilder.append("$k=${URLEncoder.encode(v, "UTF-8")}&") }
            val url = urlBuilder.toString().trimEnd('&')

            // The HTTP status code is not checked; whatever body arrives is handed to
            // parseResponse.
            val okResp = okHttpClient.newCall(
                okhttp3.Request.Builder().url(url).get().build()
            ).execute()
            // A missing body is turned into an IOException, so runCatching reports it as a failed
            // Result.
            val bytes = okResp.body?.bytes() ?: throw IOException("网络请求失败")
            val body = try {
                bytes.toString(charset("UTF-8"))
            } catch (_: Exception) {
                bytes.toString(Charsets.UTF_8)
            }

            parseResponse(body)
        }
    }

    /**
     * POST counterpart of apiGet: the same parameters are sent as a form body, and the path
     * carries no query string.
     */
    private suspend fun apiPost(
        path: String,
        extraParams: Map<String, String> = emptyMap(),
        needAuth: Boolean = true
    ): Result<Map<String, Any?>> = withContext(Dispatchers.IO) {
        runCatching {
            val params = commonParams(needAuth)
            params.putAll(extraParams)

            val formBuilder = FormBody.Builder()
            // FormBody.Builder encodes each name and value itself, so no manual encoding is done
            // here.
            params.forEach { (k, v) -> formBuilder.add(k, v) }

            val okResp = okHttpClient.newCall(
                okhttp3.Request.Builder()
                    .url("${baseUrl}$path")
                    .post(formBuilder.build())
                    .build()
            ).execute()
            val bytes = okResp.body?.bytes() ?: throw IOException("网络请求失败")
            val body = try {
                bytes.toString(charset("UTF-8"))
            } catch (_: Exception) {
                bytes.toString(Charsets.UTF_8)
            }

            parseResponse(body)
        }
    }

    /**
     * Turns a body into a map that always exposes "status" and "message", which is what isSuccess
     * and getMessage read.
     */
    private fun parseResponse(body: String): Map<String, Any?> {
        // A %-prefixed body is a one-line text reply, not JSON. For example, "%ok 签到成功" gives
        // status 1 and message " 签到成功", and "%failed 密码错误" gives status 0 and message " 密码错误".
        if (body.startsWith("%")) {
            val msg = body.trim()
            return if (msg.startsWith("%ok") || msg.startsWith("%success")) {
                mapOf("status" to 1, "message" to msg.removePrefix("%ok").removePrefix("%success"))
            } else {
                mapOf("status" to 0, "message" to msg.removePrefix("%no").removePrefix("%failed").removePrefix("%err"))
            }
        }
        // Gson reads a JSON object as a map with numbers as Double. A non-object body throws, and
        // an empty body yields null, which fails this cast; apiGet and apiPost turn either case
        // into a failed Result.
        @Suppress("UNCHECKED_CAST")
        return gson.fromJson(body, Map::class.java) as Map<String, Any?>
    }

    /**
     * Accepts 1 in every form the parser can give: Int from the text path, Double 1.0 from Gson,
     * or the string "1". A string "1.0" or a missing status counts as failure.
     */
    private fun isSuccess(result: Map<String, Any?>): Boolean {
        val status = result["status"]
        return when (status) {
            is Int -> status == 1
            is Double -> status == 1.0
            is String -> status == "1"
            else -> false
        }
    }

    private fun getMessage(result: Map<String, Any?>): String {
        // The message is not always text: a JSON object here yields the map's toString.
        return result["message"]?.toString() ?: "未知错误"
    }

    /**
     * Called only after isSuccess fails. Status 1001 (Gson's 1001.0 also becomes 1001 through
     * toIntSafe) clears the in-memory token and throws a login prompt in place of the server
     * message.
     */
    private fun checkAuth(result: Map<String, Any?>) {
        val status = result["status"].toIntSafe().toString()
        if (status == "1001") {
            auth = ""
            throw Exception("请先登录")
        }
    }

    /**
     * Answers false without a request when no token is held. Otherwise it checks the token by
     * loading the current user's profile, and any failure, including a network error, reads as
     * logged out.
     */
    override suspend fun isLogin(): Boolean = withContext(Dispatchers.IO) {
        if (auth.isEmpty()) return@withContext false
        val result = apiGet("user-index.htm", mapOf("uid" to _currentUid)).getOrNull()
        result != null && isSuccess(result)
    }

    override suspend fun login(account: String, credential: String): Result<Boolean> = runCatching {
        // needAuth = false keeps a stale token out of the login request.
        val result = apiPost("user-login.htm", mapOf("email" to account, "password" to credential), needAuth = false).getOrThrow()
        if (!isSuccess(result)) throw Exception(getMessage(result))

        @Suppress("UNCHECKED_CAST")
        val msg = result["message"] as? Map<String, Any?> ?: throw Exception("登录返回数据异常")
        @Suppress("UNCHECKED_CAST")
        val user = msg["user"] as? Map<String, Any?> ?: throw Exception("登录返回数据异常")
        auth = user["auth"]?.toString() ?: throw Exception("未获取到auth")
        _currentUid = user["uid"]?.toString() ?: ""

        // Saved at once with apply(), so the session survives a restart even if release is never
        // called.
        val sp = appContext?.getSharedPreferences("plugin_zhengdu", Context.MODE_PRIVATE)
        sp?.edit()?.putString("auth", auth)?.putString("uid", _currentUid)?.apply()

        true
    }

    /**
     * clear() empties the whole preferences file, not only the auth and uid keys.
     */
    override suspend fun logout() {
        auth = ""
        _currentUid = ""
        appContext?.getSharedPreferences("plugin_zhengdu", Context.MODE_PRIVATE)?.edit()?.clear()?.apply()
    }

    private fun stripHtml(html: String): String {
        if (html.isEmpty()) return ""
        // 先转换BBCode为可读格式（保留URL，不删除音频）
        var text = html
        // [url=http://xxx]显示文本[/url] -> 显示文本 (http://xxx)
        text = text.replace(Regex("""\[url=([^\]]+)\]([^\[]+)\[/url\]""", RegexOption.IGNORE_CASE), "$2 ($1)")
        // [url]http://xxx[/url] -> http://xxx
        text = text.replace(Regex("""\[url\]([^\[]+)\[/url\]""", RegexOption.IGNORE_CASE), "$1")
        // [audio]http://xxx[/audio] -> [audio]http://xxx[/audio]
        text = text.replace(Regex("""\[audio\]([^\[]+)\[/audio\]""", RegexOption.IGNORE_CASE), "[audio]$1[/audio]")
        // [img]url[/img] -> [图片]
        text = text.replace(Regex("""\[img\]([^\[]+)\[/img\]""", RegexOption.IGNORE_CASE), "[图片]")
        // [attach]url[/attach] -> [附件]
        text = text.replace(Regex("""\[attach\]([^\[]+)\[/attach\]""", RegexOption.IGNORE_CASE), "[附件]")
        // [quote]xxx[/quote] -> 「xxx」
        text = text.replace(Regex("""\[quote[^\]]*\]([\s\S]*?)\[/quote\]""", RegexOption.IGNORE_CASE), "「$1」")
        // 移除其他常见BBCode标签
        text = text.replace(Regex("""\[/?(b|i|u|s|code|size|color|font|align|list|\*)[^\]]*\]""", RegexOption.IGNORE_CASE), "")
        // 转换HTML换行
        text = text.replace(Regex("<br\\s*/?>", RegexOption.IGNORE_CASE), "\n")
        text = text.replace(Regex("<p[^>]*>", RegexOption.IGNORE_CASE), "\n")
        text = text.replace(Regex("</p>", RegexOption.IGNORE_CASE), "")
        // HTML链接转文本
        text = text.replace(Regex("<a[^>]*href=\"([^\"]+)\"[^>]*>([^<]*)</a>", RegexOption.IGNORE_CASE), "$2 ($1)")
        // HTML音频标签保留
        text = text.replace(Regex("<audio[^>]*>([^<]*)</audio>", RegexOption.IGNORE_CASE), "<audio>$1</audio>")
        // 移除其他HTML标签
        text = text.replace(Regex("<[^>]+>"), "")
        // HTML实体解码
        text = text.replace("&nbsp;", " ")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&amp;", "&")
            .replace("&quot;", "\"")
            .replace("&apos;", "'")
            .replace("&ldquo;", "\u201C")
            .replace("&rdquo;", "\u201D")
        return text.trim()
    }

    /**
     * Five built-in entries come first. Their ids "0" and "0_…" are not real forum ids;
     * getThreadList maps each back to an orderby value for index-index.htm.
     */
    override suspend fun getHomeForums(): Result<List<ForumInfo>> = runCatching {
        val forums = mutableListOf<ForumInfo>()
        forums.add(ForumInfo("0", "最新回复", "${baseUrl}index-index.htm?orderby=lastpost", "最新回复的帖子"))
        forums.add(ForumInfo("0_new", "最新发表", "${baseUrl}index-index.htm?orderby=dateline", "最新发表的帖子"))
        forums.add(ForumInfo("0_views", "最多浏览", "${baseUrl}index-index.htm?orderby=views", "浏览最多的帖子"))
        forums.add(ForumInfo("0_replies", "最多回帖", "${baseUrl}index-index.htm?orderby=replies", "回帖最多的帖子"))
        forums.add(ForumInfo("0_digest", "精华帖", "${baseUrl}index-index.htm?orderby=digest", "精华帖子"))

        // The status is not checked here: if message is not a list, only the five built-in entries
        // are returned.
        val res = apiGet("index-forumlist.htm").getOrThrow()
        val flist = res["message"] as? List<*> ?: emptyList<Any?>()
        flist.forEach { item ->
            @Suppress("UNCHECKED_CAST")
            val f = item as? Map<String, Any?> ?: return@forEach
            val fid = f["fid"]?.toString() ?: ""
            val fname = f["name"]?.toString() ?: ""
            val types = mutableListOf<ForumType>()
            @Suppress("UNCHECKED_CAST")
            val typesMap = f["types"] as? Map<String, Any?>
            if (typesMap != null) {
                // Only the typeid1 category list is read, matching the typeid1 parameter
                // postThread sends.
                val typeid1List = typesMap["typeid1"] as? List<*> ?: emptyList<Any?>()
                typeid1List.forEach { typeItem ->
                    @Suppress("UNCHECKED_CAST")
                    val t = typeItem as? Map<String, Any?> ?: return@forEach
                    val typeId = t["id"]?.toString() ?: "0"
                    val typeName = t["name"]?.toString() ?: ""
                    // Entries with id "0" (also the fallback when the id is missing) or with no
                    // name are dropped, so a forum may end up with no types.
                    if (typeId != "0" && typeName.isNotEmpty()) {
                        types.add(ForumType(typeId, typeName))
                    }
                }
            }
            forums.add(ForumInfo(fid, fname, "${baseUrl}forum-index.htm?fid=$fid", types = types))
        }

        forums
    }

    override suspend fun getThreadList(fid: String, page: Int): Result<List<ThreadItem>> = runCatching {
        // Ids from getHomeForums select a sort order on the index page; any other id is a real
        // forum id. An unknown "0_" id falls back to lastpost.
        val result = if (fid == "0" || fid.startsWith("0_")) {
            val orderby = when (fid) {
                "0_views" -> "views"
                "0_replies" -> "replies"
                "0_digest" -> "digest"
                "0_new" -> "dateline"
                "0" -> "lastpost"
                else -> "lastpost"
            }
            apiGet("index-index.htm", mapOf("orderby" to orderby, "page" to page.toString())).getOrThrow()
        } else {
            apiGet("forum-index.htm", mapOf("fid" to fid, "page" to page.toString())).getOrThrow()
        }
        if (!isSuccess(result)) {
            checkAuth(result)
            throw Exception(getMessage(result))
        }

        @Suppress("UNCHECKED_CAST")
        val msg = result["message"] as? Map<String, Any?> ?: throw Exception("返回数据异常")
        val threadList = msg["threadlist"] as? List<*> ?: emptyList<Any?>()

        threadList.mapNotNull { item ->
            @Suppress("UNCHECKED_CAST")
            val t = item as? Map<String, Any?> ?: return@mapNotNull null
            // Threads without a subject are skipped rather than shown untitled.
            val subject = t["subject"]?.toString() ?: return@mapNotNull null
            val tid = t["tid"]?.toString() ?: ""
            val username = t["username"]?.toString() ?: "匿名"
            val uid = t["uid"]?.toString() ?: ""
            val lastPost = t["lastpost_fmt"]?.toString() ?: t["dateline_fmt"]?.toString() ?: ""
            // posts counts the opening post too, so 5 posts means 4 replies; a missing count gives
            // -1.
            val replies = t["posts"].toIntSafe() - 1
            val views = t["views"].toIntSafe()
            val url = "${baseUrl}thread-index.htm?tid=${t["tid"]}"
            // Falls back to the requested id, which for the built-in lists is a "0_" value, not a
            // real forum.
            val threadFid = t["fid"]?.toString() ?: fid
            // Any nonzero value marks the flag, so top levels 1, 2 or 3 all mean pinned.
            val isTop = t["top"].toIntSafe() != 0
            val isDigest = t["digest"].toIntSafe() != 0

            ThreadItem(
                tid = tid, title = subject, author = username, authorId = uid,
                lastReplyTime = lastPost, replyCount = replies, viewCount = views, url = url,
                fid = threadFid, isTop = isTop, isEssence = isDigest
            )
        }
    }

    /**
     * Loads one page of a thread. Thread metadata comes from message.thread when present;
     * otherwise the first post fills the author and content.
     */
    override suspend fun getThreadDetail(tid: String, page: Int): Result<ThreadDetail> = runCatching {
        val result = apiGet("thread-index.htm", mapOf("tid" to tid, "page" to page.toString())).getOrThrow()
        if (!isSuccess(result)) {
            checkAuth(result)
            throw Exception(getMessage(result))
        }

        @Suppress("UNCHECKED_CAST")
        val msg = result["message"] as? Map<String, Any?> ?: throw Exception("返回数据异常")
        @Suppress("UNCHECKED_CAST")
        val thread = msg["thread"] as? Map<String, Any?>
        val postList = msg["postlist"] as? List<*> ?: emptyList<Any?>()

        val threadFid = thread?.get("fid")?.toString() ?: ""

        // mapIndexed, not mapNotNull: an entry that is not a map still yields a post, with empty
        // fields and "匿名" as author, so list positions stay aligned with index.
        val posts = postList.mapIndexed { index, item ->
            @Suppress("UNCHECKED_CAST")
            val p = item as? Map<String, Any?>
            val pid = p?.get("pid")?.toString() ?: ""
            val authorId = p?.get("uid")?.toString() ?: ""
            val isOwn = authorId == _currentUid && _currentUid.isNotEmpty()
            val content = p?.get("message")?.toString() ?: ""
            val sig = p?.get("sign")?.toString() ?: ""
            // A signature is appended after a --- line, e.g. "hello" with sign "bye" gives
            // "hello\n---\nbye".
            val fullContent = if (sig.isNotEmpty()) "$content\n---\n$sig" else content
            PostItem(
                pid,
                p?.get("username")?.toString() ?: "匿名",
                authorId,
                p?.get("dateline_fmt")?.toString() ?: "",
                fullContent,
                if (index == 0) 0 else (p?.get("floor").toIntSafe().takeIf { it > 0 } ?: index),
                index == 0,
                isOwn,
                isOwn,
                false,
                "html"
            )
        }

        // The detail's content is the first post's text, signature included.
        val firstPost = posts.firstOrNull()

        ThreadDetail(
            tid,
            thread?.get("subject")?.toString() ?: "帖子详情",
            thread?.get("username")?.toString() ?: firstPost?.author ?: "匿名",
            thread?.get("uid")?.toString() ?: "",
            thread?.get("dateline_fmt")?.toString() ?: "",
            firstPost?.content ?: "",
            threadFid,
            thread?.get("posts").toIntSafe() - 1,
            thread?.get("views").toIntSafe(),
            posts,
            firstPost?.isOwn == true,
            false
        )
    }

    /**
     * Fetches the thread first (default page) only to learn its forum id, so each reply costs two
     * requests; an empty fid falls back to "1".
     */
    override suspend fun replyThread(tid: String, content: String, replyToPid: String?): Result<Boolean> = runCatching {
        val detail = getThreadDetail(tid).getOrThrow()
        val fid = detail.fid.ifEmpty { "1" }

        // The message passes through TailManager.appendTailBBCode before sending; edits below send
        // content unchanged.
        val result = apiPost("post-post.htm", mapOf(
            "fid" to fid,
            "tid" to tid,
            "message" to TailManager.appendTailBBCode(content)
        )).getOrThrow()

        if (!isSuccess(result)) {
            checkAuth(result)
            throw Exception(getMessage(result))
        }
        true
    }

    override suspend fun postThread(fid: String, title: String, content: String, typeid: String): Result<Boolean> = runCatching {
        val params = mutableMapOf(
            "fid" to fid,
            "subject" to title,
            "message" to TailManager.appendTailBBCode(content)
        )
        // Empty or "0" means no category, and the typeid1 field is then left out of the form.
        if (typeid.isNotEmpty() && typeid != "0") {
            params["typeid1"] = typeid
        }
        val result = apiPost("post-thread.htm", params).getOrThrow()
        if (!isSuccess(result)) {
            checkAuth(result)
            throw Exception(getMessage(result))
        }
        true
    }

    override suspend fun editThread(tid: String, title: String, content: String): Result<Boolean> = runCatching {
        // The thread is edited through its first post, taken from the default page of
        // getThreadDetail; a thread with no posts fails here.
        val detail = getThreadDetail(tid).getOrThrow()
        val firstPid = detail.posts.firstOrNull()?.pid ?: throw Exception("无法获取帖子ID")

        val result = apiPost("post-update.htm", mapOf(
            "pid" to firstPid,
            "tid" to tid,
            "subject" to title,
            "message" to content
        )).getOrThrow()
        if (!isSuccess(result)) {
            checkAuth(result)
            throw Exception(getMessage(result))
        }
        true
    }

    override suspend fun editPost(pid: String, content: String): Result<Boolean> = runCatching {
        // Only pid and message are sent, so the post's subject stays unchanged.
        val result = apiPost("post-update.htm", mapOf(
            "pid" to pid,
            "message" to content
        )).getOrThrow()
        if (!isSuccess(result)) {
            checkAuth(result)
            throw Exception(getMessage(result))
        }
        true
    }

    override suspend fun searchThreads(keyword: String, page: Int): Result<List<ThreadItem>> = runCatching {
        val result = apiGet("search-index.htm", mapOf("keyword" to keyword, "page" to page.toString())).getOrThrow()
        if (!isSuccess(result)) {
            checkAuth(result)
            throw Exception(getMessage(result))
        }

        // message may be a map holding threadlist or the list itself; anything else gives an empty
        // result.
        val threadList = when (val mapValue = result["message"]) {
            is Map<*, *> -> {
                @Suppress("UNCHECKED_CAST")
                val msgMap = mapValue as? Map<String, Any?>
                msgMap?.get("threadlist") as? List<*> ?: emptyList<Any?>()
            }
            is List<*> -> mapValue
            else -> emptyList<Any?>()
        }

        threadList.mapNotNull { item ->
            @Suppress("UNCHECKED_CAST")
            val t = item as? Map<String, Any?> ?: return@mapNotNull null
            val tid = t["tid"]?.toString() ?: ""
            // Markup in the subject is removed, e.g. "<em>foo</em> bar" becomes "foo bar". A
            // missing subject gives "" and the thread is kept, unlike in getThreadList.
            val subject = t["subject"]?.toString()?.replace(Regex("<[^>]+>"), "") ?: ""
            val username = t["username"]?.toString() ?: "匿名"
            val replies = t["posts"].toIntSafe() - 1
            val views = t["views"].toIntSafe()
            val url = "${baseUrl}thread-index.htm?tid=${t["tid"]}"

            ThreadItem(
                tid = tid, title = subject, author = username,
                replyCount = replies, viewCount = views, url = url
            )
        }
    }

    /**
     * Parses a page of thread-index.htm like getThreadDetail, but returns only the posts and never
     * marks one as the first post.
     */
    override suspend fun loadMoreReplies(
        tid: String,
        page: Int
    ): Result<List<PostItem>> = runCatching {
        val result = apiGet(
            "thread-index.htm",
            mapOf("tid" to tid, "page" to page.toString())
        ).getOrThrow()
        if (!isSuccess(result)) {
            checkAuth(result)
            throw Exception(getMessage(result))
        }

        @Suppress("UNCHECKED_CAST")
        val msg = result["message"] as? Map<String, Any?> ?: throw Exception("返回数据异常")
        val postList = msg["postlist"] as? List<*> ?: emptyList<Any?>()

        postList.mapIndexed { index, item ->
            @Suppress("UNCHECKED_CAST")
            val p = item as? Map<String, Any?>
            val pid = p?.get("pid")?.toString() ?: ""
            val authorId = p?.get("uid")?.toString() ?: ""
            val isOwn = authorId == _currentUid && _currentUid.isNotEmpty()
            val content = p?.get("message")?.toString() ?: ""
            val sig = p?.get("sign")?.toString() ?: ""
            val fullContent = if (sig.isNotEmpty()) "$content\n---\n$sig" else content
            PostItem(
                pid,
                p?.get("username")?.toString() ?: "匿名",
                authorId,
                p?.get("dateline_fmt")?.toString() ?: "",
                fullContent,
                p?.get("floor").toIntSafe().takeIf { it > 0 } ?: ((page - 1) * 20 + index + 1),
                false,
                isOwn,
                isOwn,
                false,
                "html"
            )
        }
    }

    /**
     * Reads Gson's loosely typed numbers. Doubles and Floats are truncated (2.9 gives 2), strings
     * are parsed as decimals first so "3.0" gives 3, and null, maps or unparsable text give 0.
     */
    private fun Any?.toIntSafe(): Int {
        return when (this) {
            is Int -> this
            is String -> this.toDoubleOrNull()?.toInt() ?: this.toIntOrNull() ?: 0
            is Double -> this.toInt()
            is Float -> this.toInt()
            is Long -> this.toInt()
            is Number -> this.toInt()
            else -> 0
        }
    }

    override suspend fun getUserProfile(uid: String): Result<UserProfile> = runCatching {
        // Also used by isLogin with the current uid to check the token.
        val result = apiGet("user-index.htm", mapOf("uid" to uid)).getOrThrow()
        if (!isSuccess(result)) {
            checkAuth(result)
            throw Exception(getMessage(result))
        }

        @Suppress("UNCHECKED_CAST")
        val data = result["message"] as? Map<String, Any?> ?: throw Exception("用户不存在")

        // Shadows the parameter and falls back to it when the reply omits uid.
        val uid = data["uid"]?.toString() ?: uid
        val username = data["username"]?.toString() ?: "匿名"
        val groupName = data["groupname"]?.toString() ?: ""
        val threads = data["threads"].toIntSafe()
        val posts = data["myposts"].toIntSafe()
        val credits = extractCredits(data)
        val follows = data["follows"].toIntSafe()
        val followeds = data["followeds"].toIntSafe()
        val sign = data["sign"]?.toString() ?: ""
        val regDate = data["regdate_fmt"]?.toString() ?: ""
        val lastActive = data["lastactive_fmt"]?.toString() ?: ""
        // "1.0" is accepted because Gson reads a numeric 1 as 1.0; a JSON true becomes "true".
        val isOnline = data["isonline"]?.toString()?.let { it == "1" || it == "true" || it == "1.0" } ?: false
        val followStatus = data["followstatus"].toIntSafe() != 0
        val consecutiveDays = data["attendancenum"].toIntSafe()
        // The attendance credits value is passed on as attendanceCredits.
        val totalDays = data["attendancecredits"].toIntSafe()

        UserProfile(
            uid, username, groupName, threads, posts, credits,
            follows, followeds, sign, regDate, lastActive, isOnline,
            isFollowing = followStatus,
            attendanceNum = consecutiveDays,
            attendanceCredits = totalDays
        )
    }

    // 依次尝试各积分字段，取第一个大于 0 的值
    private fun extractCredits(m: Map<String, Any?>): Int {
        // Zero, missing and unparsable values all read as 0 and fall through. For example, credits
        // 0 and extcredits "15" gives 15. If every field is 0, the attendance credits value is
        // returned even when it is 0 too.
        m["credits"].toIntSafe().let { if (it > 0) return it }
        m["extcredits"].toIntSafe().let { if (it > 0) return it }
        // extcredits1 may be an object with a value field or a plain number. Each read sees only
        // one shape, since toIntSafe gives 0 for a map and a number has no value field.
        @Suppress("UNCHECKED_CAST")
        val credit1 = m["extcredits1"] as? Map<String, Any?>
        credit1?.get("value").toIntSafe().let { if (it > 0) return it }
        m["extcredits1"].toIntSafe().let { if (it > 0) return it }
        m["score"].toIntSafe().let { if (it > 0) return it }
        m["point"].toIntSafe().let { if (it > 0) return it }
        return m["attendancecredits"].toIntSafe()
    }

    /**
     * Threads the user started; shares its parser with getUserPosts.
     */
    override suspend fun getUserThreads(uid: String, page: Int): Result<List<ThreadItem>> = runCatching {
        val result = apiGet("user-thread.htm", mapOf("uid" to uid, "page" to page.toString())).getOrThrow()
        if (!isSuccess(result)) {
            checkAuth(result)
            throw Exception(getMessage(result))
        }
        parseUserThreadList(result)
    }

    /**
     * The posts endpoint is parsed into ThreadItems like the thread endpoint, so each entry is
     * shown as its thread.
     */
    override suspend fun getUserPosts(uid: String, page: Int): Result<List<ThreadItem>> = runCatching {
        val result = apiGet("user-post.htm", mapOf("uid" to uid, "page" to page.toString())).getOrThrow()
        if (!isSuccess(result)) {
            checkAuth(result)
            throw Exception(getMessage(result))
        }
        parseUserThreadList(result)
    }

    /**
     * Accepts message either as a map with threadlist or as a bare list. Items without a subject
     * are dropped, and the forum id defaults to "".
     */
    private fun parseUserThreadList(result: Map<String, Any?>): List<ThreadItem> {
        val msgData = result["message"]
        val arr = when (msgData) {
            is Map<*, *> -> {
                @Suppress("UNCHECKED_CAST")
                val msgMap = msgData as Map<String, Any?>
                msgMap["threadlist"] as? List<*> ?: emptyList<Any?>()
            }
            is List<*> -> msgData
            else -> emptyList<Any?>()
        }

        return arr.mapNotNull { item ->
            @Suppress("UNCHECKED_CAST")
            val t = item as? Map<String, Any?> ?: return@mapNotNull null
            val subject = t["subject"]?.toString() ?: return@mapNotNull null
            val tid = t["tid"]?.toString() ?: ""
            val username = t["username"]?.toString() ?: "匿名"
            val uid = t["uid"]?.toString() ?: ""
            val lastPost = t["lastpost_fmt"]?.toString() ?: t["dateline_fmt"]?.toString() ?: ""
            val replies = t["posts"].toIntSafe() - 1
            val views = t["views"].toIntSafe()
            val url = "${baseUrl}thread-index.htm?tid=${t["tid"]}"
            val fid = t["fid"]?.toString() ?: ""

            ThreadItem(
                tid = tid, title = subject, author = username, authorId = uid,
                lastReplyTime = lastPost, replyCount = replies, viewCount = views, url = url, fid = fid
            )
        }
    }

    /**
     * Friends and fans share parseUserList; only the endpoint differs.
     */
    override suspend fun getFriends(uid: String, page: Int): Result<List<UserProfile>> = runCatching {
        val result = apiGet("user-friends.htm", mapOf("uid" to uid, "page" to page.toString())).getOrThrow()
        if (!isSuccess(result)) {
            checkAuth(result)
            throw Exception(getMessage(result))
        }
        parseUserList(result)
    }

    override suspend fun getFans(uid: String, page: Int): Result<List<UserProfile>> = runCatching {
        val result = apiGet("user-fans.htm", mapOf("uid" to uid, "page" to page.toString())).getOrThrow()
        if (!isSuccess(result)) {
            checkAuth(result)
            throw Exception(getMessage(result))
        }
        parseUserList(result)
    }

    /**
     * The list is read from message.list, then message.users, or from message itself when it is a
     * list; entries that are not maps are skipped.
     */
    private fun parseUserList(result: Map<String, Any?>): List<UserProfile> {
        val msgData = result["message"]
        val arr = when (msgData) {
            is Map<*, *> -> {
                @Suppress("UNCHECKED_CAST")
                val msgMap = msgData as Map<String, Any?>
                msgMap["list"] as? List<*> ?: msgMap["users"] as? List<*> ?: emptyList<Any?>()
            }
            is List<*> -> msgData
            else -> emptyList<Any?>()
        }

        return arr.mapNotNull { item ->
            @Suppress("UNCHECKED_CAST")
            val u = item as? Map<String, Any?> ?: return@mapNotNull null
            val userId = u["uid"]?.toString() ?: ""
            val username = u["username"]?.toString() ?: "匿名"
            val groupName = u["groupname"]?.toString() ?: ""
            val threads = u["threads"].toIntSafe()
            val posts = u["myposts"].toIntSafe()
            val sign = u["sign"]?.toString() ?: ""
            val lastActive = u["lastactive_fmt"]?.toString() ?: ""
            val isOnline = u["isonline"]?.toString()?.let { it == "1" || it == "true" || it == "1.0" } ?: false
            val followStatus = u["followstatus"].toIntSafe() != 0

            // Only the fields a list row carries are set; credits, follow counts and dates keep
            // UserProfile's defaults.
            UserProfile(
                uid = userId,
                username = username,
                groupName = groupName,
                threads = threads,
                posts = posts,
                sign = sign,
                lastActive = lastActive,
                isOnline = isOnline,
                isFollowing = followStatus
            )
        }
    }

    override suspend fun followUser(uid: String): Result<Boolean> = runCatching {
        // Following is done with a GET carrying the auth parameter.
        val result = apiGet("follow-create.htm", mapOf("uid" to uid)).getOrThrow()
        if (!isSuccess(result)) {
            checkAuth(result)
            throw Exception(getMessage(result))
        }
        true
    }

    override suspend fun unfollowUser(uid: String): Result<Boolean> = runCatching {
        val result = apiGet("follow-delete.htm", mapOf("uid" to uid)).getOrThrow()
        if (!isSuccess(result)) {
            checkAuth(result)
            throw Exception(getMessage(result))
        }
        true
    }

    override suspend fun checkIn(): Result<String> = runCatching {
        // Sends the current uid; before login it is empty and the server's reply decides the
        // outcome.
        val result = apiPost("attendance-post.htm", mapOf("uid" to _currentUid)).getOrThrow()
        if (!isSuccess(result)) {
            checkAuth(result)
            throw Exception(getMessage(result))
        }
        // On success the server's message is returned as the result text, after the cleanup below.
        val msg = getMessage(result)
        // Only the first comma splits the text. For example, "12|积分,签到成功" becomes "签到成功", while
        // "签到成功,明天再来" is kept whole since its first part has no digit or marker.
        val commaIdx = msg.indexOf(',')
        if (commaIdx >= 0) {
            // 逗号前一段含数字或 _ | - 时，只保留逗号后的文本
            val firstPart = msg.substring(0, commaIdx)
            if (firstPart.any { it.isDigit() || it == '_' || it == '|' || it == '-' }) {
                msg.substring(commaIdx + 1)
            } else {
                msg
            }
        } else {
            msg
        }
    }
}
