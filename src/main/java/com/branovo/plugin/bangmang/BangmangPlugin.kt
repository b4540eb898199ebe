/*
 * Adapts a JSON REST forum API to the IForumAdapter contract. It covers login, profile, section
 * lists, thread lists, search, thread detail with paged replies, and posting, editing and
 * deleting. Every network call goes through one of four suspend helpers that run on the IO
 * dispatcher, parse the body into a Gson map and wrap errors in Result. Callers then test the
 * "code" field with isSuccess and unwrap "data". Session state (token and current uid) is restored
 * from SharedPreferences in init, attached to each request by an OkHttp interceptor, and written
 * back on login and release. init must run first because it builds the lateinit client.
 */
package com.branovo.plugin.bangmang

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
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 帮盲社区插件
 * RESTful API: https://bbs.abm365.cn/api/
 * 成功码: "0"  登录失败码: "1"  禁言码: "1"
 */
class BangmangPlugin : IForumAdapter {

    /**
     * Built in init; a request made before init throws on access, which the callers' try blocks
     * turn into Result.failure.
     */
    private lateinit var okHttpClient: OkHttpClient
    /**
     * Holds the application context so preference writes do not pin an Activity; release nulls it,
     * after which the safe-call writes in login and logout silently do nothing.
     */
    private var appContext: Context? = null

    override val pluginId = "plugin_bangmang"
    override val pluginName = "帮盲社区"
    override val pluginVersion = "1.0.0"
    override val domain = "abm365.cn"
    override val forumName = "帮盲社区"
    override val registerUrl = "http://bbs.abm365.cn/"
    override val accountHint = "手机号"
    override val supportsFollow = false
    override val supportsFans = false
    override val supportsFriends = false

    /**
     * Each helper prepends this to its path, so every path passed in starts with "/" and may carry
     * its own query string.
     */
    private val baseUrl = "https://bbs.abm365.cn/api"
    override val supportDelete = true
    private val gson = Gson()
    /**
     * An empty token means logged out. The interceptor reads this field on every request, so a new
     * token applies to the next call without rebuilding the client.
     */
    private var token = ""
    /**
     * Compared with author ids to decide ownership whenever the server omits an isOwner flag.
     */
    private var _currentUid = ""
    override fun getCurrentUid() = _currentUid
    override val supportsUserCenter = true
    override val supportsUserThreads = false
    override val supportsUserPosts = false
    override val supportsReplyPagination = true

    override fun init(context: Context) {
        appContext = context.applicationContext
        val prefs = context.getSharedPreferences("plugin_bangmang", Context.MODE_PRIVATE)
        token = prefs.getString("token", "") ?: ""
        _currentUid = prefs.getString("uid", "") ?: ""
        // This pre-sets the cached state for a stored token, but _loginCheckedAt stays 0, so the
        // first isLogin call still verifies against the server.
        if (token.isNotEmpty()) {
            _loginCache = true
        }
        // The interceptor runs for all four HTTP helpers, giving each request the same headers.
        okHttpClient = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .followRedirects(true)
            .addInterceptor { chain ->
                val req = chain.request().newBuilder()
                    .header("User-Agent", "Mozilla/5.0 (Linux; Android 13; SM-G998B) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/116.0.0.0 Mobile Safari/537.36")
                    .header("Accept", "application/json")
                // The raw token is sent with no scheme prefix, and only while one is held, so
                // anonymous calls go out without the header.
                if (token.isNotEmpty()) {
                    req.header("Authorization", token)
                }
                chain.proceed(req.build())
            }
            .build()
    }

    /**
     * Persists the session so the next init restores it; apply writes asynchronously.
     */
    override fun release() {
        appContext?.getSharedPreferences("plugin_bangmang", Context.MODE_PRIVATE)?.edit()
            ?.putString("token", token)
            ?.putString("uid", _currentUid)
            ?.apply()
        appContext = null
    }

    /**
     * Flow: a missing body gives an "empty response" failure, a non-2xx status gives "HTTP
     * <code>", and a body that is not a JSON object ends as a failure through the thrown parse
     * error or the failed cast. Gson's untyped map turns every JSON number into Double (an id 42
     * arrives as 42.0), which is why parseStr and parseInt strip ".0".
     */
    private suspend fun httpGet(path: String): Result<Map<String, Any?>> = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder().url("$baseUrl$path").get().build()
            val response = okHttpClient.newCall(req).execute()
            val body = response.body?.string()
                ?: return@withContext Result.failure(IOException("服务器返回空响应"))
            if (!response.isSuccessful) {
                return@withContext Result.failure(IOException("HTTP ${response.code}"))
            }
            val json = gson.fromJson(body, Map::class.java) as? Map<String, Any?>
                ?: return@withContext Result.failure(IOException("服务器返回格式异常"))
            Result.success(json)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Same flow as httpGet, but POSTs jsonBody verbatim as UTF-8 JSON, so callers must have
     * escaped every interpolated string.
     */
    private suspend fun httpPost(path: String, jsonBody: String): Result<Map<String, Any?>> =
        withContext(Dispatchers.IO) {
            try {
                val req = Request.Builder()
                    .url("$baseUrl$path")
                    .post(jsonBody.toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull()))
                    .build()
                val response = okHttpClient.newCall(req).execute()
                val body = response.body?.string()
                    ?: return@withContext Result.failure(IOException("服务器返回空响应"))
                if (!response.isSuccessful) {
                    return@withContext Result.failure(IOException("HTTP ${response.code}"))
                }
                val json = gson.fromJson(body, Map::class.java) as? Map<String, Any?>
                    ?: return@withContext Result.failure(IOException("服务器返回格式异常"))
                Result.success(json)
            } catch (e: Exception) {
                Result.failure(e)
            }
        }

    /**
     * Same flow as httpPost but with PUT; the edit methods use it.
     */
    private suspend fun httpPut(path: String, jsonBody: String): Result<Map<String, Any?>> =
        withContext(Dispatchers.IO) {
            try {
                val req = Request.Builder()
                    .url("$baseUrl$path")
                    .put(jsonBody.toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull()))
                    .build()
                val response = okHttpClient.newCall(req).execute()
                val body = response.body?.string()
                    ?: return@withContext Result.failure(IOException("服务器返回空响应"))
                if (!response.isSuccessful) {
                    return@withContext Result.failure(IOException("HTTP ${response.code}"))
                }
                val json = gson.fromJson(body, Map::class.java) as? Map<String, Any?>
                    ?: return@withContext Result.failure(IOException("服务器返回格式异常"))
                Result.success(json)
            } catch (e: Exception) {
                Result.failure(e)
            }
        }

    /**
     * Same flow as httpGet with a DELETE request and no body.
     */
    private suspend fun httpDelete(path: String): Result<Map<String, Any?>> =
        withContext(Dispatchers.IO) {
            try {
                val req = Request.Builder()
                    .url("$baseUrl$path")
                    .delete()
                    .build()
                val response = okHttpClient.newCall(req).execute()
                val body = response.body?.string()
                    ?: return@withContext Result.failure(IOException("服务器返回空响应"))
                if (!response.isSuccessful) {
                    return@withContext Result.failure(IOException("HTTP ${response.code}"))
                }
                val json = gson.fromJson(body, Map::class.java) as? Map<String, Any?>
                    ?: return@withContext Result.failure(IOException("服务器返回格式异常"))
                Result.success(json)
            } catch (e: Throwable) {
                Result.failure(e)
            }
        }

    /**
     * parseStr normalises the code, so a numeric 0 (parsed as 0.0) and the string "0" both count
     * as success.
     */
    private fun isSuccess(r: Map<String, Any?>): Boolean = parseStr(r["code"]) == "0"

    /**
     * A missing or empty errMsg falls back to a generic failure text, so the Exception messages
     * built from it are never blank.
     */
    private fun getErrMsg(r: Map<String, Any?>): String = r["errMsg"]?.toString()?.takeIf { it.isNotEmpty() } ?: "操作失败"

    /**
     * A data field that is not an object gives an empty map, so later field reads see null and
     * fall back to their defaults.
     */
    @Suppress("UNCHECKED_CAST")
    private fun getData(r: Map<String, Any?>): Map<String, Any?> = r["data"] as? Map<String, Any?> ?: emptyMap()

    /**
     * Elements of data that are not objects are dropped rather than failing the whole list.
     */
    @Suppress("UNCHECKED_CAST")
    private fun getDataList(r: Map<String, Any?>): List<Map<String, Any?>> =
        (r["data"] as? List<*>)?.mapNotNull { it as? Map<String, Any?> } ?: emptyList()

    /**
     * Together with _loginCheckedAt, this forms a five-minute cache of the server's login answer;
     * a check time of 0 means never checked.
     */
    private var _loginCache = false
    private var _loginCheckedAt = 0L

    override suspend fun isLogin(): Boolean = withContext(Dispatchers.IO) {
        if (token.isEmpty()) return@withContext false
        val now = System.currentTimeMillis()
        // 5 分钟内复用上次的登录状态
        if (_loginCheckedAt > 0 && now - _loginCheckedAt < 300_000L) return@withContext _loginCache
        // Any failure, network errors included, counts as logged out and is cached like a real
        // answer, but the token is kept.
        val ok = try {
            val r = httpGet("/user").getOrThrow()
            isSuccess(r)
        } catch (e: Throwable) {
            false
        }
        _loginCache = ok
        _loginCheckedAt = now
        ok
    }

    /**
     * The request body is built by hand, so both fields pass through escapeJson to keep the JSON
     * valid for quotes, backslashes and control characters.
     */
    override suspend fun login(account: String, credential: String): Result<Boolean> = try {
        val body = """{"mobile":"${escapeJson(account)}","password":"${escapeJson(credential)}"}"""
        val r = httpPost("/user/login", body).getOrThrow()
        // Maps the login-specific codes to messages; any other non-zero code uses the server's
        // errMsg.
        if (!isSuccess(r)) {
            val code = parseStr(r["code"])
            throw Exception(when (code) {
                "1" -> "用户名或密码错误"
                "2" -> "账号已被封禁"
                else -> getErrMsg(r)
            })
        }
        // data is expected to hold the token itself; if it is absent the login fails before any
        // state is saved.
        token = r["data"]?.toString() ?: throw Exception("未获取到登录凭证")
        // Fetches the uid with the new token already in use by the interceptor. If that call
        // throws, the token is cleared so no half-logged-in session stays, and the outer catch
        // returns the failure. A non-success code leaves _currentUid unchanged.
        try {
            val meResult = httpGet("/user").getOrThrow()
            if (isSuccess(meResult)) {
                val me = getData(meResult)
                _currentUid = parseStr(me["id"])
            }
        } catch (e: Throwable) { token = ""; throw e }
        // Persisted immediately rather than waiting for release.
        appContext?.getSharedPreferences("plugin_bangmang", Context.MODE_PRIVATE)?.edit()
            ?.putString("token", token)
            ?.putString("uid", _currentUid)
            ?.apply()
        // Seeds the cache so isLogin skips the network for the next five minutes.
        _loginCache = true
        _loginCheckedAt = System.currentTimeMillis()
        Result.success(true)
    } catch (e: Throwable) { Result.failure(e) }

    /**
     * Only local state is cleared; no request is sent to the server. clear() removes every key in
     * this preference file.
     */
    override suspend fun logout() {
        token = ""
        _currentUid = ""
        _loginCache = false
        _loginCheckedAt = 0L
        appContext?.getSharedPreferences("plugin_bangmang", Context.MODE_PRIVATE)?.edit()?.clear()?.apply()
    }

    /**
     * uid goes into the query string without encoding.
     */
    override suspend fun getUserProfile(uid: String): Result<UserProfile> = try {
        val r = httpGet("/user?id=$uid").getOrThrow()
        if (!isSuccess(r)) throw Exception(getErrMsg(r))
        val d = getData(r)
        // Constructor arguments are positional. Only id, name, level and point come from the
        // response; the slots this API does not supply are filled with 0, empty strings and false.
        Result.success(UserProfile(
            parseStr(d["id"]),
            d["name"]?.toString() ?: "匿名",
            d["level"]?.toString() ?: "",
            0,
            0,
            parseInt(d["point"]) ?: 0,
            0,
            0,
            "",
            "",
            "",
            false,
            false,
            0,
            0,
            run {
                // Builds the extra label-to-value map, adding an entry only when the source value
                // is non-empty or positive.
                val m = mutableMapOf<String, String>()
                // Any non-empty gender other than "1" is shown as female. For example, "1" gives
                // 男, while "2" or "0" gives 女.
                d["gender"]?.toString()?.let { if (it.isNotEmpty()) m["性别"] = if (it=="1") "男" else "女" }
                d["mobile"]?.toString()?.let { if (it.isNotEmpty()) m["手机号"] = it }
                val bal = parseInt(d["balance"]) ?: 0
                if (bal > 0) m["余额"] = "$bal"
                val zs = parseInt(d["zuanshi"]) ?: 0
                if (zs > 0) m["钻石"] = "$zs"
                // The flag may arrive as a JSON boolean or as the string "true", so both are
                // accepted.
                val isMgr = d["isManager"]?.toString() == "true" || d["isManager"] == true
                if (isMgr) m["管理员"] = "是"
                val hasWx = d["hasWx"]?.toString() == "true" || d["hasWx"] == true
                if (hasWx) m["微信"] = "已绑定"
                m
            }
        ))
    } catch (e: Throwable) { Result.failure(e) }

    /**
     * A synthetic forum with id "0" is always placed first. getThreadList maps that id to the
     * latest-posts endpoint instead of a section.
     */
    override suspend fun getHomeForums(): Result<List<ForumInfo>> = try {
        val forums = mutableListOf<ForumInfo>()
        forums.add(ForumInfo("0", "最新帖子", "$baseUrl/post/new", "全部板块最新帖子"))
        val r = httpGet("/section").getOrThrow()
        if (!isSuccess(r)) throw Exception(getErrMsg(r))
        getDataList(r).forEach { s ->
            val id = parseStr(s["id"])
            forums.add(ForumInfo(id, s["name"]?.toString() ?: "", "$baseUrl/section/$id", s["description"]?.toString() ?: ""))
        }
        Result.success(forums)
    } catch (e: Throwable) { Result.failure(e) }

    /**
     * The page number is passed through unchanged, and the page size is fixed at 20.
     */
    override suspend fun getThreadList(fid: String, page: Int): Result<List<ThreadItem>> = try {
        val url = if (fid == "0") {
            "/post/new?pageNum=$page&pageSize=20"
        } else {
            "/section/$fid?pageNum=$page&pageSize=20"
        }
        val r = httpGet(url).getOrThrow()
        if (!isSuccess(r)) throw Exception(getErrMsg(r))
        val main = getData(r)
        // Section responses nest the page under postPage; when that key is absent, data itself is
        // treated as the page.
        val postPage = main["postPage"] as? Map<*, *> ?: main
        val list = postPage["list"] as? List<*> ?: emptyList<Any>()
        val items = list.mapNotNull {
            val m = it as? Map<String, Any?> ?: return@mapNotNull null
            val id = parseStr(m["id"])
            // Entries without an id are skipped, because the id becomes both tid and the URL
            // suffix.
            if (id.isEmpty()) return@mapNotNull null
            ThreadItem(
                tid = id,
                title = m["title"]?.toString() ?: "",
                author = m["userName"]?.toString() ?: "匿名",
                authorId = parseStr(m["userId"]),
                lastReplyTime = m["createTime"]?.toString() ?: "",
                replyCount = parseInt(m["replyCount"]) ?: 0,
                viewCount = parseInt(m["viewCount"]) ?: 0,
                url = "http://bbs.abm365.cn/m/post/$id",
                fid = fid,
                isTop = (parseInt(m["top"]) ?: 0) > 0 || (parseInt(m["top2"]) ?: 0) > 0,
                isEssence = (parseInt(m["essence"]) ?: 0) > 0
            )
        }
        Result.success(items)
    } catch (e: Throwable) { Result.failure(e) }

    /**
     * URL-encoding keeps spaces, "&" and non-ASCII text from breaking the query; a space becomes
     * "+".
     */
    override suspend fun searchThreads(keyword: String, page: Int): Result<List<ThreadItem>> = try {
        val encoded = URLEncoder.encode(keyword, "UTF-8")
        val r = httpGet("/post/search?keyword=$encoded&pageNum=$page&pageSize=20").getOrThrow()
        // Search results carry no fid, so ThreadItem keeps its default for that field.
        if (!isSuccess(r)) throw Exception(getErrMsg(r))
        val main = getData(r)
        val list = main["list"] as? List<*> ?: emptyList<Any>()
        val items = list.mapNotNull {
            val m = it as? Map<String, Any?> ?: return@mapNotNull null
            val id = parseStr(m["id"])
            if (id.isEmpty()) return@mapNotNull null
            ThreadItem(
                tid = id,
                title = m["title"]?.toString() ?: "",
                author = m["userName"]?.toString() ?: "匿名",
                authorId = parseStr(m["userId"]),
                lastReplyTime = m["createTime"]?.toString() ?: "",
                replyCount = parseInt(m["replyCount"]) ?: 0,
                viewCount = parseInt(m["viewCount"]) ?: 0,
                url = "http://bbs.abm365.cn/m/post/$id",
                isTop = (parseInt(m["top"]) ?: 0) > 0 || (parseInt(m["top2"]) ?: 0) > 0,
                isEssence = (parseInt(m["essence"]) ?: 0) > 0
            )
        }
        Result.success(items)
    } catch (e: Throwable) { Result.failure(e) }

    /**
     * Makes two requests: the post, then one page of replies. A failed post fails the whole
     * result. A reply page with a non-success code yields only the opening post, but a transport
     * error on it fails everything.
     */
    override suspend fun getThreadDetail(tid: String, page: Int): Result<ThreadDetail> = try {
        val postResult = httpGet("/post/$tid").getOrThrow()
        if (!isSuccess(postResult)) throw Exception(getErrMsg(postResult))
        val post = getData(postResult)
        val authorId = parseStr(post["userId"])
        // An explicit server isOwner flag wins. Otherwise ownership is an id match with a
        // logged-in user; for example, userId 42 with _currentUid "42" gives true.
        val isOwner = post["isOwner"]?.toString()?.toBoolean() ?: (authorId == _currentUid && _currentUid.isNotEmpty())
        val rawBody = post["body"]?.toString() ?: ""
        val bodyRich = parseInt(post["richBody"]) ?: 0
        val fullContent = buildContent(rawBody, bodyRich, post)
        val postList = mutableListOf<PostItem>()
        // The opening post reuses tid as its pid and takes floor 0, which keeps it apart from the
        // numbered replies.
        postList.add(PostItem(
            pid = tid, author = post["userName"]?.toString() ?: "匿名",
            authorId = authorId, postTime = post["createTime"]?.toString() ?: "",
            content = fullContent, floor = 0, isAuthor = true,
            isOwn = isOwner, canEdit = isOwner, canDelete = isOwner,
            contentFormat = "html"
        ))
        // -1 marks "no usable total from the reply endpoint" for the replyCount choice below.
        var apiReplyCount = -1
        val replyResult = httpGet("/reply?postId=$tid&pageNum=$page&pageSize=20").getOrThrow()
        if (isSuccess(replyResult)) {
            val replyData = getData(replyResult)
            apiReplyCount = parseInt(replyData["total"]) ?: -1
            val replyList = replyData["list"] as? List<*> ?: emptyList<Any>()
            replyList.forEach { replyObj ->
                val r = replyObj as? Map<String, Any?> ?: return@forEach
                val ownerId = parseStr(r["userId"])
                val replyIsOwner = r["isOwner"]?.toString()?.toBoolean() ?: (ownerId == _currentUid && _currentUid.isNotEmpty())
                val rBody = r["body"]?.toString() ?: ""
                val rRich = parseInt(r["richBody"]) ?: 0
                postList.add(PostItem(
                    pid = parseStr(r["id"]),
                    author = r["userName"]?.toString() ?: "匿名",
                    authorId = ownerId,
                    postTime = r["createTime"]?.toString() ?: "",
                    content = buildReplyContent(rBody, rRich, r),
                    floor = parseInt(r["floor"]) ?: (postList.size + 1),
                    isAuthor = false, isOwn = replyIsOwner, canEdit = replyIsOwner,
                    canDelete = false,
                    contentFormat = "html"
                ))
            }
        }
        // Author and time are taken from the opening post added above, so postList.first() always
        // exists here.
        Result.success(ThreadDetail(
            tid = tid, title = post["title"]?.toString() ?: "帖子详情",
            author = postList.first().author,
            authorId = authorId,
            postTime = postList.first().postTime,
            content = fullContent, fid = parseStr(post["sectionId"]),
            replyCount = if (apiReplyCount >= 0) apiReplyCount else parseInt(post["replyCount"]) ?: postList.size - 1,
            viewCount = parseInt(post["viewCount"]) ?: 0,
            posts = postList, canEdit = isOwner, canDelete = isOwner
        ))
    } catch (e: Throwable) { Result.failure(e) }

    /**
     * The tail is appended before escaping so it is escaped together with the content. tid is
     * inserted as a bare JSON number.
     */
    override suspend fun replyThread(tid: String, content: String, replyToPid: String?): Result<Boolean> = try {
        val body = """{"body":"${escapeJson(TailManager.appendTail(content))}","postId":$tid,"richBody":1}"""
        val r = httpPost("/reply", body).getOrThrow()
        // Maps the reply-specific codes (muted, replies closed) to messages; any other code uses
        // errMsg.
        if (!isSuccess(r)) {
            val code = parseStr(r["code"])
            throw Exception(when (code) {
                "1" -> "您已被禁言：${getErrMsg(r)}"
                "2" -> "本帖禁止回复"
                else -> getErrMsg(r)
            })
        }
        Result.success(true)
    } catch (e: Throwable) { Result.failure(e) }

    /**
     * Maps the posting-permission codes to messages; fid is inserted as a bare JSON number.
     */
    override suspend fun postThread(fid: String, title: String, content: String, typeid: String): Result<Boolean> = try {
        val body = """{"title":"${escapeJson(title)}","body":"${escapeJson(TailManager.appendTail(content))}","sectionId":$fid,"richBody":1}"""
        val r = httpPost("/post", body).getOrThrow()
        if (!isSuccess(r)) {
            throw Exception(when (parseStr(r["code"])) {
                "1" -> "您已被禁言：${getErrMsg(r)}"
                "2" -> "您需要绑定手机号或回复满5个才可以发帖"
                "3" -> "您需要绑定手机号才可以出售物品"
                "4" -> "您没有在本板块发帖的权限"
                else -> getErrMsg(r)
            })
        }
        Result.success(true)
    } catch (e: Throwable) { Result.failure(e) }

    /** 音频格式 */
    override fun formatAudio(url: String, desc: String): String {
        // Produces the bracket audio tag, with the URL and description separated by "|".
        return "[audio]$url|$desc[/audio]"
    }

    /** 链接格式 */
    override fun formatLink(url: String, desc: String): String {
        // url and desc are inserted as given, with no HTML escaping.
        return "<a href=\"$url\">$desc</a>"
    }

    /**
     * The PUT body needs the thread's sectionId, so the post is fetched first. If that fetch
     * fails, no update is sent.
     */
    override suspend fun editThread(tid: String, title: String, content: String): Result<Boolean> = try {
        val postResult = httpGet("/post/$tid").getOrThrow()
        if (!isSuccess(postResult)) throw Exception(getErrMsg(postResult))
        val sectionId = parseStr(getData(postResult)["sectionId"])
        // The tail is appended again on every edit, as it is on posting.
        val body = """{"id":$tid,"title":"${escapeJson(title)}","body":"${escapeJson(TailManager.appendTail(content))}","sectionId":$sectionId,"richBody":true}"""
        val r = httpPut("/post", body).getOrThrow()
        if (!isSuccess(r)) throw Exception(getErrMsg(r))
        Result.success(true)
    } catch (e: Throwable) { Result.failure(e) }

    /**
     * pid is inserted as a bare JSON number; no sectionId is needed for replies.
     */
    override suspend fun editPost(pid: String, content: String): Result<Boolean> = try {
        val body = """{"id":$pid,"body":"${escapeJson(TailManager.appendTail(content))}","richBody":1}"""
        val r = httpPut("/reply", body).getOrThrow()
        if (!isSuccess(r)) throw Exception(getErrMsg(r))
        Result.success(true)
    } catch (e: Throwable) { Result.failure(e) }

    /**
     * The thread id goes into the path, and only the response code decides success.
     */
    override suspend fun deleteThread(tid: String): Result<Boolean> = try {
        val r = httpDelete("/post/$tid").getOrThrow()
        if (!isSuccess(r)) throw Exception(getErrMsg(r))
        Result.success(true)
    } catch (e: Throwable) { Result.failure(e) }

    /**
     * Same as deleteThread, but against the reply path.
     */
    override suspend fun deletePost(pid: String): Result<Boolean> = try {
        val r = httpDelete("/reply/$pid").getOrThrow()
        if (!isSuccess(r)) throw Exception(getErrMsg(r))
        Result.success(true)
    } catch (e: Throwable) { Result.failure(e) }

    /**
     * Uses the same reply mapping as getThreadDetail. A non-success code gives an empty list
     * instead of a failure, while transport errors still fail.
     */
    override suspend fun loadMoreReplies(tid: String, page: Int): Result<List<PostItem>> = try {
        val replyResult = httpGet("/reply?postId=$tid&pageNum=$page&pageSize=20").getOrThrow()
        val replies = if (isSuccess(replyResult)) {
            val replyData = getData(replyResult)
            val replyList = replyData["list"] as? List<*>
            if (replyList == null) {
                emptyList()
            } else {
                val result = mutableListOf<PostItem>()
                replyList.forEach { obj ->
                    val r = obj as? Map<String, Any?> ?: return@forEach
                    val ownerId = parseStr(r["userId"])
                    val replyIsOwner = r["isOwner"]?.toString()?.toBoolean() ?: (ownerId == _currentUid && _currentUid.isNotEmpty())
                    val rBody = r["body"]?.toString() ?: ""
                    val rRich = parseInt(r["richBody"]) ?: 0
                    result.add(PostItem(
                        pid = parseStr(r["id"]),
                        author = r["userName"]?.toString() ?: "匿名",
                        authorId = ownerId, postTime = r["createTime"]?.toString() ?: "",
                        content = buildReplyContent(rBody, rRich, r), floor = parseInt(r["floor"])
                            ?: (result.size + 1),
                        isAuthor = false, isOwn = replyIsOwner, canEdit = replyIsOwner,
                        canDelete = false,
                        contentFormat = "html"
                    ))
                }
                result
            }
        } else emptyList()
        Result.success(replies)
    } catch (e: Throwable) { Result.failure(e) }

    // ==================== 工具方法 ====================

    private fun parseStr(v: Any?): String {
        // Numbers are truncated to whole values (42.0 gives "42", 3.7 gives "3"). Other values are
        // trimmed and lose a ".0" suffix (" 42.0 " gives "42"), and null gives "".
        if (v is Number) return v.toLong().toString()
        return v?.toString()?.trim()?.removeSuffix(".0") ?: ""
    }

    /**
     * Numbers are truncated with toInt. Strings like "12.0" give 12, while "12.5", booleans and
     * null give null, so callers supply their own default with ?:.
     */
    private fun parseInt(v: Any?): Int? = when (v) {
        is Number -> v.toInt()
        is String -> v.trim().removeSuffix(".0").toIntOrNull()
        else -> null
    }

    private fun escapeJson(s: String): String {
        return s.replace("\\", "\\\\").replace("\"", "\\\"")
            .replace("\n", "\\n").replace("\r", "\\r")
            .replace(Regex("[\\x00-\\x1f]")) { "\\u%04x".format(it.value[0].code) }
    }

    private fun formatReplyBody(body: String, richBody: Int): String {
        // An empty body gives an empty string; otherwise the body is returned as received,
        // whatever richBody holds.
        if (body.isEmpty()) return ""
        return if (richBody == 1) {
            body
        } else {
            body
        }
    }

    /**
     * Appends attachments after the body in a fixed order: audio, images, video, files, links.
     * Each starts on its own line, and entries without a url are skipped. The final trim drops the
     * leading newline when the body is empty, so one image alone gives "[图片] <url>".
     */
    private fun buildContent(body: String, richBody: Int, post: Map<String, Any?>): String {
        val sb = StringBuilder()
        sb.append(formatReplyBody(body, richBody))
        val audioList = post["audioList"] as? List<*> ?: emptyList<Any>()
        audioList.forEach { a ->
            val m = a as? Map<String, Any?> ?: return@forEach
            // Each attachment field falls back through alternate keys and then a default label, so
            // differently shaped entries still render.
            val name = m["name"]?.toString() ?: m["fileName"]?.toString() ?: "音频"
            val url = m["url"]?.toString() ?: m["path"]?.toString() ?: ""
            if (url.isNotEmpty()) sb.append("\n<audio src=\"$url\">$name</audio>")
        }
        val imageList = post["imageList"] as? List<*> ?: emptyList<Any>()
        imageList.forEach { i ->
            val m = i as? Map<String, Any?> ?: return@forEach
            val url = m["url"]?.toString() ?: m["path"]?.toString() ?: ""
            if (url.isNotEmpty()) sb.append("\n[图片] $url")
        }
        val videoList = post["videoList"] as? List<*> ?: emptyList<Any>()
        videoList.forEach { v ->
            val m = v as? Map<String, Any?> ?: return@forEach
            val name = m["name"]?.toString() ?: "视频"
            val url = m["url"]?.toString() ?: m["path"]?.toString() ?: ""
            if (url.isNotEmpty()) sb.append("\n\uD83C\uDFAC $name ($url)")
        }
        val fileList = post["fileList"] as? List<*> ?: emptyList<Any>()
        fileList.forEach { f ->
            val m = f as? Map<String, Any?> ?: return@forEach
            val name = m["name"]?.toString() ?: m["fileName"]?.toString() ?: "文件"
            val url = m["url"]?.toString() ?: m["path"]?.toString() ?: ""
            if (url.isNotEmpty()) sb.append("\n\uD83D\uDCCE $name ($url)")
        }
        val linkList = post["linkList"] as? List<*> ?: emptyList<Any>()
        linkList.forEach { l ->
            val m = l as? Map<String, Any?> ?: return@forEach
            val title = m["title"]?.toString() ?: m["name"]?.toString() ?: "链接"
            val url = m["url"]?.toString() ?: m["link"]?.toString() ?: ""
            if (url.isNotEmpty()) sb.append("\n\uD83D\uDD17 $title ($url)")
        }
        return sb.toString().trim()
    }

    /**
     * Replies carry only audio attachments here. The same audio markup as buildContent is used, so
     * posts and replies render alike.
     */
    private fun buildReplyContent(body: String, richBody: Int, reply: Map<String, Any?>): String {
        val sb = StringBuilder()
        sb.append(formatReplyBody(body, richBody))
        val audioList = reply["audioList"] as? List<*> ?: emptyList<Any>()
        audioList.forEach { a ->
            val m = a as? Map<String, Any?> ?: return@forEach
            val name = m["name"]?.toString() ?: m["fileName"]?.toString() ?: "音频"
            val url = m["url"]?.toString() ?: m["path"]?.toString() ?: ""
            if (url.isNotEmpty()) sb.append("\n<audio src=\"$url\">$name</audio>")
        }
        return sb.toString().trim()
    }
}
