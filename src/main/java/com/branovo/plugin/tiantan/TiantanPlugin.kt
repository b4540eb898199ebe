/*
 * Adapts one forum's JSON web API to the host app's IForumAdapter contract, turning its maps into
 * the shared forum, thread, post and profile models. init must run first: it restores the saved
 * token and uid and builds the OkHttp client, and every request helper depends on that client.
 * Public operations build a path or a JSON body, call one of the four HTTP helpers, check the
 * envelope's "code" with isSuccess, and read the payload from "detail". The token and current uid
 * are shared mutable state: login sets them, logout clears them, and the request interceptor and
 * ownership checks read them.
 */
package com.branovo.plugin.tiantan

import android.content.Context
import com.mineto.forum.plugin.base.IForumAdapter
import com.mineto.forum.plugin.base.model.ForumInfo
import com.mineto.forum.plugin.base.model.PostItem
import com.mineto.forum.plugin.base.model.ThreadDetail
import com.mineto.forum.plugin.base.model.ThreadItem
import com.mineto.forum.plugin.base.model.UserProfile
import com.mineto.forum.plugin.base.util.TailManager
import com.google.gson.Gson
import java.io.IOException
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Stateful adapter: one instance holds the session token and uid, so its methods must share that
 * instance.
 */
class TiantanPlugin : IForumAdapter {

    /**
     * Fixed identity and capability flags; the host reads these to decide which features to offer,
     * so they must match the overrides below.
     */
    override val pluginId = "plugin_tiantan"
    override val pluginName = "天坦社区"
    override val pluginVersion = "1.0.0"
    override val domain = "tatans.cn"
    override val forumName = "天坦社区"
    override val registerUrl = "https://bbs.tatans.cn/"
    override val accountHint = "手机号"
    override val supportDelete = true
    override val supportsCheckIn = false
    override val supportsFollow = false
    override val supportsFriends = false
    override val supportsFans = false
    override val supportsUserThreads = false
    override val supportsUserPosts = false
    override val supportsUserCenter = true

    /**
     * Created only in init; calling any request helper before init throws because the lateinit
     * property is still unset.
     */
    private lateinit var okHttpClient: OkHttpClient
    private val baseUrl = "https://bbs.tatans.cn"
    private val gson = Gson()
    /**
     * Empty means logged out; isLogin short-circuits on it and the interceptor leaves the header
     * off.
     */
    private var token: String = ""
    /**
     * Holds the numeric user id as a string (for example "42"), or "" when unknown; the ownership
     * checks compare post authors against it.
     */
    private var _currentUid = ""

    override fun getCurrentUid(): String = _currentUid

    /**
     * Application context kept only so preferences can be written later; it is null before init
     * and after release.
     */
    private var appContext: Context? = null

    /**
     * Restores the session from private preferences, so a restarted app stays logged in without
     * calling login again.
     */
    override fun init(context: Context) {
        appContext = context.applicationContext
        val sp = context.getSharedPreferences("plugin_tiantan", Context.MODE_PRIVATE)
        token = sp.getString("token", "") ?: ""
        _currentUid = sp.getString("uid", "") ?: ""

        // The interceptor reads the token field on every call rather than capturing it here, so a
        // token set later by login applies to all later requests.
        okHttpClient = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .followRedirects(true)
            .addInterceptor { chain ->
                val request = chain.request().newBuilder()
                    .header("User-Agent", "Mozilla/5.0 (Linux; Android 13; SM-G998B) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/116.0.0.0 Mobile Safari/537.36")
                    .header("Accept", "application/json")
                    .apply {
                        if (token.isNotEmpty()) header("token", token)
                    }
                    .build()
                chain.proceed(request)
            }
            .build()
    }

    /**
     * Writes the in-memory session back to the same preferences keys init reads, then drops the
     * context, so any later persistence through appContext is skipped.
     */
    override fun release() {
        appContext?.getSharedPreferences("plugin_tiantan", Context.MODE_PRIVATE)?.edit()
            ?.putString("token", token)
            ?.putString("uid", _currentUid)
            ?.apply()
        appContext = null
    }

    // ========== MD5 ==========
    private fun md5(input: String): String {
        // Produces lowercase hex, two digits per byte, so the 16-byte digest always becomes 32
        // characters; login sends this instead of the raw password.
        val md = MessageDigest.getInstance("MD5")
        val digest = md.digest(input.toByteArray())
        return digest.joinToString("") { "%02x".format(it) }
    }

    // ========== 时间格式化 ==========
    private fun formatTime(ts: Long): String {
        // Values above 10^12 are taken as milliseconds and smaller ones as seconds, for example
        // 1700000000 becomes 1700000000000 ms. A missing time passed in as 0 formats as the epoch
        // in the device time zone.
        val millis = if (ts > 1_000_000_000_000L) ts else ts * 1000
        return SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(millis))
    }

    // ========== HTTP 请求 ==========
    private suspend fun httpGet(path: String): Result<Map<String, Any>> = withContext(Dispatchers.IO) {
        val okHttpResult = runCatching {
            val request = Request.Builder().url("$baseUrl$path").get().build()
            okHttpClient.newCall(request).execute().use { response ->
                val body = response.body?.string() ?: throw IOException("服务器返回空响应")
                if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                // Gson turns a JSON object into a Map whose numbers are Doubles, which is why the
                // parse helpers below accept Number; a top-level array or scalar fails the cast
                // and is reported with the first 100 characters.
                gson.fromJson(body, Map::class.java) as? Map<String, Any>
                    ?: throw IOException("服务器返回格式异常: ${body.take(100)}")
            }
        }
        if (okHttpResult.isSuccess) return@withContext okHttpResult

        // 备用：HttpsURLConnection 重试；两者都失败时返回 OkHttp 的错误
        val fallbackResult = runCatching {
            val url = URL("$baseUrl$path")
            val conn = url.openConnection() as HttpsURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 15000
            conn.readTimeout = 30000
            // Sends the same headers the interceptor adds, including the token, so the fallback
            // request is indistinguishable server-side.
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 13; SM-G998B) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/116.0.0.0 Mobile Safari/537.36")
            conn.setRequestProperty("Accept", "application/json")
            if (token.isNotEmpty()) conn.setRequestProperty("token", token)
            try {
                val status = conn.responseCode
                // Error statuses read errorStream so the server's message can be included, up to
                // 200 characters, in the exception.
                val body = (if (status in 200..299) conn.inputStream else conn.errorStream)?.bufferedReader()?.use { it.readText() } ?: ""
                if (status !in 200..299) {
                    throw IOException("HTTP $status (备用请求): ${body.take(200)}")
                }
                gson.fromJson(body, Map::class.java) as? Map<String, Any>
                    ?: throw IOException("服务器返回格式异常(备用): ${body.take(100)}")
            } finally {
                // Disconnects in finally so the connection is released whether parsing succeeds or
                // throws.
                conn.disconnect()
            }
        }
        // If both attempts fail, the OkHttp exception is returned, since the first attempt had
        // already failed; the fallback's own error is used only if that one were absent.
        fallbackResult.exceptionOrNull()?.let { return@withContext Result.failure(okHttpResult.exceptionOrNull() ?: it) }
        fallbackResult
    }

    /**
     * POST, PUT and DELETE have no fallback path: any transport error, non-2xx status or
     * non-object body becomes a failed Result.
     */
    private suspend fun httpPost(path: String, jsonBody: String): Result<Map<String, Any>> = withContext(Dispatchers.IO) {
        runCatching {
            val body = jsonBody.toRequestBody("application/json".toMediaType())
            val request = Request.Builder().url("$baseUrl$path").post(body).build()
            okHttpClient.newCall(request).execute().use { response ->
                val respBody = response.body?.string() ?: throw IOException("服务器返回空响应")
                if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                gson.fromJson(respBody, Map::class.java) as? Map<String, Any>
                    ?: throw IOException("服务器返回格式异常")
            }
        }
    }

    private suspend fun httpPut(path: String, jsonBody: String): Result<Map<String, Any>> = withContext(Dispatchers.IO) {
        runCatching {
            val body = jsonBody.toRequestBody("application/json".toMediaType())
            val request = Request.Builder().url("$baseUrl$path").put(body).build()
            okHttpClient.newCall(request).execute().use { response ->
                val respBody = response.body?.string() ?: throw IOException("服务器返回空响应")
                if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                gson.fromJson(respBody, Map::class.java) as? Map<String, Any>
                    ?: throw IOException("服务器返回格式异常")
            }
        }
    }

    private suspend fun httpDelete(path: String): Result<Map<String, Any>> = withContext(Dispatchers.IO) {
        runCatching {
            val request = Request.Builder().url("$baseUrl$path").delete().build()
            okHttpClient.newCall(request).execute().use { response ->
                val respBody = response.body?.string() ?: throw IOException("服务器返回空响应")
                if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                gson.fromJson(respBody, Map::class.java) as? Map<String, Any>
                    ?: throw IOException("服务器返回格式异常")
            }
        }
    }

    // ========== 响应格式 ==========
    // 标准: {"code": "200", "description": "...", "detail": {...}}
    private fun isSuccess(result: Map<String, Any>): Boolean {
        // Going through parseStr makes a string "200", a Gson Double 200.0 and the string "200.0"
        // all count as success.
        return parseStr(result["code"]) == "200"
    }

    private fun getMessage(result: Map<String, Any>): String {
        // Envelope message used as the exception text when code is not success, with a fixed
        // fallback when the key is absent.
        return result["description"]?.toString() ?: "未知错误"
    }

    @Suppress("UNCHECKED_CAST")
    private fun getDetail(result: Map<String, Any>): Map<String, Any> {
        // A missing or non-object "detail" yields an empty map, so callers index it without null
        // checks.
        return result["detail"] as? Map<String, Any> ?: emptyMap()
    }

    // ========== 认证 ==========
    override suspend fun isLogin(): Boolean = withContext(Dispatchers.IO) {
        if (token.isEmpty()) return@withContext false
        runCatching {
            val result = httpGet("/api/user/info").getOrThrow()
            val code = parseStr(result["code"])
            code != "201" && code != "401"
        }.getOrDefault(true)
    }

    /**
     * Sends the phone number escaped and the MD5 of the password. On success it stores the token
     * and numeric user id in memory and in preferences. A success envelope without a token fails
     * the login and leaves the fields as they were.
     */
    override suspend fun login(account: String, credential: String): Result<Boolean> = runCatching {
        val passwordMd5 = md5(credential)
        val body = """{"phone":"${escapeJson(account)}","password":"$passwordMd5"}"""
        val result = httpPost("/api/login", body).getOrThrow()
        if (!isSuccess(result)) throw Exception(getMessage(result))
        val detail = getDetail(result)
        token = detail["token"]?.toString() ?: throw Exception("未获取到token")
        @Suppress("UNCHECKED_CAST")
        val user = detail["user"] as? Map<String, Any>
        // The id arrives as a Gson Double such as 42.0; converting to Int gives "42", matching the
        // form parseStr produces for author ids.
        _currentUid = user?.get("id")?.let { (it as? Number)?.toInt()?.toString() } ?: ""
        // 持久化
        appContext?.getSharedPreferences("plugin_tiantan", Context.MODE_PRIVATE)?.edit()
            ?.putString("token", token)
            ?.putString("uid", _currentUid)
            ?.apply()
        true
    }

    /**
     * Clears both fields and the whole preferences file, so the next init starts logged out.
     */
    override suspend fun logout() {
        token = ""
        _currentUid = ""
        appContext?.getSharedPreferences("plugin_tiantan", Context.MODE_PRIVATE)?.edit()?.clear()?.apply()
    }

    // ========== 版块/标签 ==========
    override suspend fun getHomeForums(): Result<List<ForumInfo>> = runCatching {
        val forums = mutableListOf<ForumInfo>()
        forums.add(ForumInfo("0", "全部帖子", "$baseUrl/api/index", "最新帖子"))
        runCatching {
            val result = httpGet("/api/tags").getOrThrow()
            if (isSuccess(result)) {
                val records = getDetail(result)["records"] as? List<*> ?: emptyList<Any>()
                records.forEach { t ->
                    val tag = t as? Map<*, *> ?: return@forEach
                    // The tag id is embedded raw from the map, so a Gson Double id appears in that
                    // URL as "3.0" while the forum id itself is normalised to "3".
                    forums.add(ForumInfo(parseStr(tag["id"]), tag["name"]?.toString() ?: "", "$baseUrl/api/index?tagId=${tag["id"]}", "${tag["topicCount"]}帖"))
                }
            }
        }
        forums
    }

    // ========== 帖子列表 ==========
    override suspend fun getThreadList(fid: String, page: Int): Result<List<ThreadItem>> = runCatching {
        // Forum "0" is the synthetic all-posts entry, so it omits the tagId filter; every other
        // fid is passed as a tag id. Pages are 20 records.
        val url = if (fid == "0") {
            "/api/index?pageNo=$page&size=20"
        } else {
            "/api/index?pageNo=$page&size=20&tagId=$fid"
        }
        val result = httpGet(url).getOrThrow()
        if (!isSuccess(result)) throw Exception(getMessage(result))
        val detail = getDetail(result)
        val records = detail["records"] as? List<*> ?: emptyList<Any>()
        // An empty list is accepted when detail has other keys (an empty last page); only a
        // completely empty detail is an error.
        if (records.isEmpty() && detail.isEmpty()) throw IOException("返回数据为空")
        records.mapNotNull { r ->
            val item = r as? Map<*, *> ?: return@mapNotNull null
            val tags = item["tags"] as? List<*>
            // A thread's forum is taken from its first tag, or "" if it has none.
            val tagId = parseStr((tags?.firstOrNull() as? Map<*, *>)?.get("id"))
            val tid = parseStr(item["id"])
            // Records without an id are dropped, so the result can be shorter than the page size.
            if (tid.isEmpty()) return@mapNotNull null
            ThreadItem(
                tid = tid,
                title = item["title"]?.toString() ?: "",
                author = item["username"]?.toString() ?: "匿名",
                authorId = parseStr(item["userId"]),
                lastReplyTime = formatTime(parseLong(item["lastCommentTime"]) ?: parseLong(item["inTime"]) ?: 0L),
                replyCount = parseInt(item["commentCount"]) ?: 0,
                viewCount = parseInt(item["view"]) ?: 0,
                url = "$baseUrl/topic/$tid",
                fid = tagId,
                isTop = item["top"]?.toString()?.toBoolean() ?: false
            )
        }
    }

    /**
     * Same record mapping as getThreadList, but the keyword is URL-encoded and fid is left unset.
     */
    override suspend fun searchThreads(keyword: String, page: Int): Result<List<ThreadItem>> = runCatching {
        val encoded = URLEncoder.encode(keyword, "UTF-8")
        val url = "/api/topic/search?keyword=$encoded&pageNo=$page&size=20"
        val result = httpGet(url).getOrThrow()
        if (!isSuccess(result)) throw Exception(getMessage(result))
        val detail = getDetail(result)
        val records = detail["records"] as? List<*> ?: emptyList<Any>()
        records.mapNotNull { r ->
            val item = r as? Map<*, *> ?: return@mapNotNull null
            val tid = parseStr(item["id"])
            if (tid.isEmpty()) return@mapNotNull null
            ThreadItem(
                tid = tid,
                title = item["title"]?.toString() ?: "",
                author = item["username"]?.toString() ?: "匿名",
                authorId = parseStr(item["userId"]),
                lastReplyTime = formatTime(parseLong(item["lastCommentTime"]) ?: parseLong(item["inTime"]) ?: 0L),
                replyCount = parseInt(item["commentCount"]) ?: 0,
                viewCount = parseInt(item["view"]) ?: 0,
                url = "$baseUrl/topic/$tid",
                isTop = item["top"]?.toString()?.toBoolean() ?: false
            )
        }
    }

    /**
     * Strings such as "12.0" are accepted by stripping a trailing ".0"; anything else unparsable
     * gives null so callers can fall back.
     */
    private fun parseLong(v: Any?): Long? = when (v) {
        is Number -> v.toLong()
        is String -> v.trim().removeSuffix(".0").toLongOrNull()
        else -> null
    }

    private fun parseInt(v: Any?): Int? = when (v) {
        is Number -> v.toInt()
        is String -> v.trim().removeSuffix(".0").toIntOrNull()
        else -> null
    }

    /**
     * Normalises ids to plain strings: null gives "", 7.0 gives "7", and " 7.0 " gives "7", so ids
     * from numbers and strings compare equal.
     */
    private fun parseStr(v: Any?): String = when (v) {
        null -> ""
        is Number -> v.toLong().toString()
        else -> v.toString().trim().removeSuffix(".0")
    }

    // ========== 帖子详情 ==========
    override suspend fun getThreadDetail(tid: String, page: Int): Result<ThreadDetail> = runCatching {
        // Fetches the topic, its author and its comment tree in one call and flattens them into
        // posts, with the topic body as floor 0.
        val result = httpGet("/api/topic/$tid").getOrThrow()
        if (!isSuccess(result)) throw Exception(getMessage(result))
        val detail = getDetail(result)
        @Suppress("UNCHECKED_CAST")
        val topic = detail["topic"] as? Map<String, Any>
        @Suppress("UNCHECKED_CAST")
        val topicUser = detail["topicUser"] as? Map<String, Any>
        @Suppress("UNCHECKED_CAST")
        val comments = detail["comments"] as? List<*> ?: emptyList<Any>()

        // The topic's userId wins; topicUser.id is used only when that is missing or empty.
        val authorId = (parseStr(topic?.get("userId")).ifEmpty { parseStr(topicUser?.get("id")) })
        // Ownership requires a known current uid, so a logged-out user with an empty uid never
        // matches an author whose id is also empty.
        val isOwnThread = authorId == _currentUid && _currentUid.isNotEmpty()

        val posts = mutableListOf<PostItem>()
        // 首楼
        val firstContent = topic?.get("content")?.toString() ?: ""
        // Falls back to the requested tid when the topic has no id, so the first post always has a
        // pid.
        val firstPostId = parseStr(topic?.get("id")).ifEmpty { tid }
        posts.add(PostItem(
            pid = firstPostId,
            author = topicUser?.get("username")?.toString() ?: topic?.get("username")?.toString() ?: "匿名",
            authorId = authorId,
            postTime = formatTime(parseLong(topic?.get("inTime")) ?: 0L),
            content = firstContent,
            floor = 0,
            isAuthor = true,
            canEdit = isOwnThread,
            canDelete = isOwnThread,
            contentFormat = "html"
        ))
        // 评论
        var floor = 1
        // Walks the tree depth-first, adding each comment before its children, so replies follow
        // their parent. For example, A with child B, then C, gives floors A=1, B=2, C=3.
        fun addComments(list: List<*>) {
            list.forEach { c ->
                val comment = c as? Map<*, *> ?: return@forEach
                val commentAuthorId = parseStr(comment["userId"])
                val isOwn = commentAuthorId == _currentUid && _currentUid.isNotEmpty()
                posts.add(PostItem(
                    pid = parseStr(comment["id"]),
                    author = comment["username"]?.toString() ?: "匿名",
                    authorId = commentAuthorId,
                    postTime = formatTime(parseLong(comment["inTime"]) ?: 0L),
                    content = comment["content"]?.toString() ?: "",
                    floor = floor++,
                    isAuthor = false,
                    canEdit = isOwn,
                    canDelete = isOwn,
                    contentFormat = "html"
                ))
                // 递归处理子评论
                @Suppress("UNCHECKED_CAST")
                val children = comment["children"] as? List<*>
                if (!children.isNullOrEmpty()) addComments(children)
            }
        }
        // Floors continue from 1 across all nesting levels because the counter lives outside the
        // recursive function.
        addComments(comments)

        val tagId = parseStr((topic?.get("tags") as? List<*>)?.firstOrNull()?.let { tag ->
            (tag as? Map<*, *>)?.get("id")
        })

        // Header fields are copied from posts.first(), which always exists because the first post
        // was added unconditionally above.
        ThreadDetail(
            tid = tid,
            title = topic?.get("title")?.toString() ?: "帖子详情",
            author = posts.first().author,
            authorId = authorId,
            postTime = posts.first().postTime,
            content = posts.first().content,
            fid = tagId,
            replyCount = parseInt(topic?.get("commentCount")) ?: comments.size,
            viewCount = parseInt(topic?.get("view")) ?: 0,
            posts = posts,
            canEdit = isOwnThread,
            canDelete = isOwnThread
        )
    }

    // ========== 发帖/回帖/编辑/删除 ==========
    override suspend fun replyThread(tid: String, content: String, replyToPid: String?): Result<Boolean> = runCatching {
        // A reply to a specific comment adds commentId. Both ids are inserted unquoted as JSON
        // numbers, so they must be numeric strings.
        val commentId = if (!replyToPid.isNullOrEmpty()) ",\"commentId\":$replyToPid" else ""
        // The host's tail text is appended before escaping, so new replies carry it while edits
        // below do not.
        val body = """{"topicId":$tid,"content":"${escapeJson(TailManager.appendTail(content))}"$commentId}"""
        val result = httpPost("/api/comment", body).getOrThrow()
        if (!isSuccess(result)) throw Exception(getMessage(result))
        true
    }

    /**
     * The server takes a tag name rather than an id. Forum "0", a failed tags request or no
     * matching id all keep the default tag name; if several tags match, the last one wins.
     */
    override suspend fun postThread(fid: String, title: String, content: String, typeid: String): Result<Boolean> = runCatching {
        var tagName = "天坦茶馆·有料闲聊"
        if (fid != "0") {
            val tagsResult = httpGet("/api/tags").getOrThrow()
            if (isSuccess(tagsResult)) {
                val records = getDetail(tagsResult)["records"] as? List<*> ?: emptyList<Any>()
                records.forEach { t ->
                    val tag = t as? Map<*, *>
                    if (parseStr(tag?.get("id")) == fid) {
                        tagName = tag?.get("name")?.toString() ?: tagName
                    }
                }
            }
        }
        // Only title, content and the resolved tag name are sent; typeid is not part of the body.
        val body = """{"title":"${escapeJson(title)}","content":"${escapeJson(TailManager.appendTail(content))}","tag":"${escapeJson(tagName)}"}"""
        val result = httpPost("/api/topic", body).getOrThrow()
        if (!isSuccess(result)) throw Exception(getMessage(result))
        true
    }

    /**
     * Content is sent as given, without the tail, so editing does not append a second tail.
     */
    override suspend fun editThread(tid: String, title: String, content: String): Result<Boolean> = runCatching {
        val body = """{"title":"${escapeJson(title)}","content":"${escapeJson(content)}"}"""
        val result = httpPut("/api/topic/$tid", body).getOrThrow()
        if (!isSuccess(result)) throw Exception(getMessage(result))
        true
    }

    override suspend fun editPost(pid: String, content: String): Result<Boolean> = runCatching {
        val body = """{"content":"${escapeJson(content)}"}"""
        val result = httpPut("/api/comment/$pid", body).getOrThrow()
        if (!isSuccess(result)) throw Exception(getMessage(result))
        true
    }

    /**
     * Deletes are sent without a local ownership check; the canDelete flags from getThreadDetail
     * are what limit when the host offers them.
     */
    override suspend fun deleteThread(tid: String): Result<Boolean> = runCatching {
        val result = httpDelete("/api/topic/$tid").getOrThrow()
        if (!isSuccess(result)) throw Exception(getMessage(result))
        true
    }

    override suspend fun deletePost(pid: String): Result<Boolean> = runCatching {
        val result = httpDelete("/api/comment/$pid").getOrThrow()
        if (!isSuccess(result)) throw Exception(getMessage(result))
        true
    }

    // ========== 媒体格式 ==========
    override fun formatAudio(url: String, desc: String): String {
        // Produces HTML, matching the "html" content format that posts from this forum are marked
        // with.
        return "<audio src=\"$url\">$desc</audio>"
    }

    override fun formatLink(url: String, desc: String): String {
        return "<a href=\"$url\">$desc</a>"
    }

    // ========== 工具方法 ==========
    private fun escapeJson(s: String): String {
        return s.replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
            .replace(Regex("[\\x00-\\x1f]")) { "\\u%04x".format(it.value[0].code) }
    }

    private fun stripHtml(html: String): String {
        if (html.isEmpty()) return ""
        var text = html
        text = text.replace(Regex("<br\\s*/?>", RegexOption.IGNORE_CASE), "\n")
        text = text.replace(Regex("<p[^>]*>", RegexOption.IGNORE_CASE), "\n")
        text = text.replace(Regex("</p>", RegexOption.IGNORE_CASE), "")
        text = text.replace(Regex("<a[^>]*href=\"([^\"]+)\"[^>]*>([^<]*)</a>", RegexOption.IGNORE_CASE), "$2 ($1)")
        text = text.replace(Regex("<[^>]+>"), "")
        return text.trim()
    }

    // ========== 用户资料 ==========
    override suspend fun getUserProfile(uid: String): Result<UserProfile> = runCatching {
        // The uid is put into the query as given, not URL-encoded.
        val result = httpGet("/api/user/info?id=$uid").getOrThrow()
        if (!isSuccess(result)) throw Exception(getMessage(result))
        @Suppress("UNCHECKED_CAST")
        val data = result["detail"] as? Map<String, Any> ?: throw Exception("获取用户信息失败")

        // parseStr turns a Double id such as 42.0 into "42"; a missing id keeps the requested uid.
        val userId = data["id"]?.let { parseStr(it) } ?: uid
        val username = data["username"]?.toString() ?: "天坦用户"
        val signature = data["bio"]?.toString() ?: ""
        val score = (data["score"] as? Number)?.toInt() ?: 0
        val inTime = data["inTime"]?.let { (it as? Number)?.toLong() }
        // Uses the same seconds-or-milliseconds rule as formatTime but keeps only the date; a
        // missing or non-numeric time gives an empty string.
        val regDate = inTime?.let {
            val millis = if (it > 1_000_000_000_000L) it else it * 1000
            SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(millis))
        } ?: ""

        // Thread, post and follow counts are always 0 because this profile call does not return
        // them.
        UserProfile(
            uid = userId,
            username = username,
            threads = 0,
            posts = 0,
            credits = score,
            follows = 0,
            followeds = 0,
            sign = signature,
            regDate = regDate,
            groupName = ""
        )
    }
}
