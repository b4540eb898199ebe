/*
 * Connects the app's forum plugin interfaces to one forum site: it reports fixed plugin metadata,
 * logs in through the site's forms, and turns its pages into forum, thread, post and profile
 * models. Most read calls move to the IO dispatcher and try the site's mobile JSON API first, then
 * fall back to scraping the mobile HTML pages with Jsoup. Every request goes through one OkHttp
 * client that shares a persistent cookie jar and a 1.5-second throttle. Reading threads fills
 * three maps (post to thread, thread to first post, thread to board) that later replies and edits
 * depend on. init must run before any request, because the client is created there.
 */
package com.branovo.plugin.aimang

import android.content.Context
import com.mineto.forum.plugin.base.IForumAdapter
import com.mineto.forum.plugin.base.IForumPlugin
import com.mineto.forum.plugin.base.model.ForumInfo
import com.mineto.forum.plugin.base.model.PostItem
import com.mineto.forum.plugin.base.model.ThreadDetail
import com.mineto.forum.plugin.base.model.ThreadItem
import com.mineto.forum.plugin.base.model.UserProfile
import com.mineto.forum.plugin.base.util.TailManager
import java.net.URLEncoder
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.jsoup.Jsoup

/**
 * 爱盲论坛插件 (Discuz!)
 *
 * 优先使用 api/mobile JSON 接口，失败时回退到移动端 (mobile=2) HTML 页面。
 * 默认板块: 43=宽心聊吧
 * 发帖/回帖: Discuz 表单提交 + 通用 [tail] 尾巴
 */
class AimangPlugin : IForumPlugin, IForumAdapter {

    companion object {
        /**
         * Mobile browser User-Agent sent on every GET and POST, so the site serves the same pages
         * a phone browser would get.
         */
        private const val UA = "Mozilla/5.0 (Linux; Android 13; SM-G998B) AppleWebKit/537.36 " +
                "(KHTML, like Gecko) Chrome/116.0.0.0 Mobile Safari/537.36"
    }

    // ── IForumPlugin ──

    override val pluginId: String = "aimang"
    override val pluginName: String = "爱盲论坛"
    override val pluginVersion: String = "1.0.0"
    override val domain: String = "aimang.net"
    override val forumName: String = "爱盲论坛"
    override val accountHint: String = "用户名"
    /**
     * Reading works without an account. Every write path (reply, new thread, edit) calls isLogin
     * itself and throws when it returns false.
     */
    override val requiresLogin: Boolean = false
    override val registerUrl: String = "http://www.aimang.net/"
    override val supportsReplyPagination: Boolean = true
    override val supportsUserCenter: Boolean = true

    // ── IForumAdapter ──

    private val baseUrl: String = "http://www.aimang.net/"
    /**
     * Board used when nothing better is known: the single entry returned when the forum index
     * cannot be loaded, and the fid for replies and edits when no fid has been recorded for the
     * thread or found in the form.
     */
    private val defaultFid = "43"
    /**
     * Posts per page assumed for floor numbers in loadMoreReplies and for the reply-count
     * estimate. If the site shows a different number per page, those floors and estimates drift.
     */
    private val replyPageSize = 20  // 每页楼层数
    private val defaultForumName = "宽心聊吧"

    /**
     * Set by fetchUserInfo or isLogin and cleared by logout or a logged-out check. Parsers compare
     * each post's author id to it to mark the user's own posts, so it is empty until a login check
     * has found a uid.
     */
    private var _currentUid = ""
    override fun getCurrentUid(): String = _currentUid
    private var _currentName = ""

    /**
     * Maps each parsed post id to its thread id. editPost needs the entry to build its URL. All
     * three post parsers also skip any pid already present, so this map doubles as the set of
     * posts already handed out.
     */
    private val tidByPid = ConcurrentHashMap<String, String>()
    /**
     * First post id of each thread, written when the first post is parsed. editThread cannot run
     * until the thread has been opened once.
     */
    private val opPidByTid = ConcurrentHashMap<String, String>()
    /**
     * Board id of each thread, taken from the JSON thread info or the HTML reply form. replyThread
     * falls back to defaultFid when the thread has not been loaded.
     */
    private val fidByTid = ConcurrentHashMap<String, String>()

    // ── 网络客户端 ──

    private var appContext: Context? = null
    private var cookieJar: PersistentCookieJar? = null
    /**
     * Created only in init. Any HTTP helper called before init throws because this lateinit
     * property is unset.
     */
    private lateinit var okHttpClient: OkHttpClient

    // ── 生命周期 ──

    override fun init(context: Context) {
        // Only the application context is kept, so the plugin does not hold on to an Activity
        // passed in by the host.
        appContext = context.applicationContext
        cookieJar = PersistentCookieJar(context.applicationContext)
        // Redirects are followed, which lets httpPost report the URL the site finally lands on.
        // Form submissions use that URL as their success signal.
        okHttpClient = OkHttpClient.Builder()
            .cookieJar(cookieJar!!)
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .followRedirects(true)
            .build()
    }

    /**
     * Nothing to release: the client, cookie jar and maps stay as they are.
     */
    override fun release() {}

    // ── HTTP 请求节流 ──

    private var lastRequestAt = 0L
    private val requestLock = Any()
    /**
     * Spaces consecutive requests at least 1500 ms apart across all threads. Example: the last
     * request started at t=10000 and now is t=10600, so the thread sleeps 900 ms. Holding the lock
     * while sleeping queues concurrent callers one after another.
     */
    private fun throttle() {
        synchronized(requestLock) {
            val wait = (lastRequestAt + 1500L) - System.currentTimeMillis()
            if (wait > 0) Thread.sleep(wait)
            lastRequestAt = System.currentTimeMillis()
        }
    }

    /**
     * Result of the last login check. It is reused for up to five minutes after _loginCheckedAt,
     * and a checked-at value of 0 forces a fresh check.
     */
    private var _loginCache = false
    private var _loginCheckedAt = 0L

    // ── HTTP 工具方法 ──

    private fun httpGet(url: String): String {
        // Returns "" when there is no body. The status code is not looked at, so the text of any
        // response page is returned to the caller.
        throttle()
        val req = Request.Builder().url(url)
            .header("User-Agent", UA)
            .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
            .build()
        okHttpClient.newCall(req).execute().use { resp ->
            val bytes = resp.body?.bytes() ?: return ""
            // Pulls the charset name out of the Content-Type header, for example "text/html;
            // charset=gbk" gives "gbk". A missing header gives null.
            val charsetHint = Regex("charset=([\\w-]+)", RegexOption.IGNORE_CASE)
                .find(resp.header("Content-Type") ?: "")?.groupValues?.get(1)
            return decodeBytes(bytes, charsetHint)
        }
    }

    /**
     * Picks the text encoding in three steps: the header's charset if Java knows it, then UTF-8 if
     * decoding yields no replacement characters, then GBK. If GBK is not available, the UTF-8 text
     * with replacement characters is returned.
     */
    private fun decodeBytes(bytes: ByteArray, charsetHint: String?): String {
        if (charsetHint != null) {
            try { return String(bytes, Charset.forName(charsetHint)) } catch (_: Exception) {}
        }
        val utf8 = String(bytes, Charsets.UTF_8)
        // U+FFFD appears only when some byte sequences were not valid UTF-8, which is taken as the
        // sign that the page uses another encoding.
        if (!utf8.contains('\uFFFD')) return utf8
        return try { String(bytes, Charset.forName("GBK")) } catch (_: Exception) { utf8 }
    }

    /**
     * Returns raw bytes, because the JSON parsers try UTF-8 and GBK themselves. A missing body
     * becomes an empty array, which then fails JSON parsing and triggers the HTML fallback.
     */
    private fun httpGetBytes(url: String): ByteArray {
        throttle()
        val req = Request.Builder().url(url)
            .header("User-Agent", UA)
            .header("Accept", "application/json, text/html, */*")
            .build()
        okHttpClient.newCall(req).execute().use { resp ->
            return resp.body?.bytes() ?: ByteArray(0)
        }
    }

    /**
     * Sends the fields as a url-encoded form with a forum Referer. Returns the final URL after
     * redirects together with the body, decoded by OkHttp from the response's charset.
     */
    private fun httpPost(url: String, fields: Map<String, String>): Pair<String, String> {
        throttle()
        val b = FormBody.Builder()
        fields.forEach { (k, v) -> b.add(k, v) }
        val req = Request.Builder().url(url)
            .header("User-Agent", UA)
            .header("Referer", "${baseUrl}forum.php")
            .post(b.build()).build()
        okHttpClient.newCall(req).execute().use { resp ->
            val finalUrl = resp.request.url.toString()
            val html = resp.body?.string() ?: ""
            return Pair(finalUrl, html)
        }
    }

    // ── 解析工具 ──

    private fun parseFormhash(html: String): String {
        // Extracts the form token that the site requires on every form post. The pattern expects
        // the name attribute before value and a value of digits and lowercase letters. Callers
        // treat "" as "form could not be loaded".
        return Regex("name=\"formhash\"[^>]*value=['\"]([0-9a-z]+)").find(html)?.groupValues?.get(1) ?: ""
    }

    /** 解析 Discuz 错误提示页 (id=my_message) 或错误文本 */
    private fun parseDiscuzError(html: String): String? {
        // 常见错误提示页
        if (html.contains("提示信息") || html.contains("jump_c") || html.contains("alert_error")) {
            // Runs only on pages that contain one of the three markers above. It first looks for
            // the message element's text (4 to 200 characters). Otherwise it takes the first
            // paragraph or definition term of 4 to 120 characters, unless that text contains the
            // excluded footer word. It returns null when nothing is found.
            val msgM = Regex("id=my_message[^>]*>\\s*([^<]{4,200}?)\\s*<").find(html)
            if (msgM != null) {
                val msg = msgM.groupValues[1].trim()
                if (msg.isNotEmpty()) return msg
            }
            val altM = Regex("<p>\\s*([^<]{4,120})\\s*</p>").find(html)
                ?: Regex("<dt>\\s*([^<]{4,120})\\s*</dt>").find(html)
            val msg = altM?.groupValues?.get(1)?.trim() ?: ""
            if (msg.isNotEmpty() && !msg.contains("Comsenz")) return msg
        }
        return null
    }

    /** 登录成功后从移动端首页提取当前用户 uid/用户名 */
    private fun fetchUserInfo() {
        // Accepts profile links with a raw or HTML-escaped ampersand and takes the first matches
        // on the page. Failures are swallowed and the earlier uid and name are kept.
        try {
            val html = httpGet("${baseUrl}forum.php?mobile=2")
            val uidM = Regex("home\\.php\\?mod=space&(?:amp;)?uid=(\\d+)").find(html)
            if (uidM != null) _currentUid = uidM.groupValues[1]
            val nameM = Regex("<a[^>]*home\\.php\\?mod=space[^>]*>([^<]+)</a>").find(html)
            if (nameM != null) _currentName = nameM.groupValues[1]
        } catch (_: Exception) {}
    }

    // ── 认证 ──

    override suspend fun isLogin(): Boolean = withContext(Dispatchers.IO) {
        // 5分钟缓存
        if (System.currentTimeMillis() - _loginCheckedAt < 300_000 && _loginCheckedAt > 0) return@withContext _loginCache
        // Cached answer first (the unnumbered line above), then an auth cookie counts as logged in
        // without a network round trip. The page check below runs only when neither applies.
        if (cookieJar?.hasAuthCookie() == true) {
            _loginCache = true; _loginCheckedAt = System.currentTimeMillis()
            if (_currentUid.isEmpty()) fetchUserInfo()
            return@withContext true
        }
        try {
            // Reads the mobile home page: a logout link means logged in and a login link means
            // logged out. With neither, the page is not treated as evidence, and the old cache is
            // returned with a fresh timestamp.
            val html = httpGet("${baseUrl}forum.php?mobile=2")
            val hasLogout = html.contains("mod=logging&action=logout") ||
                html.contains("mod=logging&amp;action=logout")
            val hasLogin = html.contains("mod=logging&action=login") ||
                html.contains("mod=logging&amp;action=login")
            if (!hasLogout && !hasLogin) {
                // 页面中既无登录也无退出链接，保留缓存状态
                _loginCheckedAt = System.currentTimeMillis()
                return@withContext _loginCache
            }
            if (hasLogout) {
                // Unlike fetchUserInfo, this pattern only matches the HTML-escaped ampersand form
                // of the profile link.
                val uidM = Regex("home\\.php\\?mod=space&amp;uid=(\\d+)").find(html)
                if (uidM != null) _currentUid = uidM.groupValues[1]
                val nameM = Regex("<a[^>]*home\\.php\\?mod=space[^>]*>([^<]+)</a>").find(html)
                if (nameM != null) _currentName = nameM.groupValues[1]
            } else {
                _currentUid = ""; _currentName = ""
            }
            _loginCache = hasLogout
            _loginCheckedAt = System.currentTimeMillis()
            _loginCache
        } catch (e: Exception) {
            // A network failure returns the cached value without touching the timestamp, so the
            // next call tries again.
            _loginCache
        }
    }

    override suspend fun login(account: String, credential: String): Result<Boolean> =
        runCatching {
            // Tries the mobile login page and then the desktop one, each up to twice with a 2 s
            // pause after an empty first attempt. It stops at the first page that yields a
            // formhash. lastLoginPage keeps the last non-empty page for error reporting.
            withContext(Dispatchers.IO) {
                // 登录页为空时重试一次
                val loginUrls = listOf(
                    "${baseUrl}member.php?mod=logging&action=login&mobile=2",
                    "${baseUrl}member.php?mod=logging&action=login"
                )
                var lastLoginPage = ""
                var formhash = ""
                for (url in loginUrls) {
                    var page = ""
                    for (attempt in 1..2) {
                        page = ""
                        try {
                            page = httpGet(url)
                        } catch (_: Exception) {}
                        if (page.isNotEmpty()) break
                        if (attempt == 1) Thread.sleep(2000)
                    }
                    if (page.isNotEmpty()) {
                        lastLoginPage = page
                        formhash = parseFormhash(page)
                        if (formhash.isNotEmpty()) break
                    }
                }
                // With no formhash anywhere, the cache is reset first so isLogin really checks. A
                // session that is already logged in counts as success. Otherwise a site error text
                // or a 40-character preview of the page becomes the exception message.
                if (formhash.isEmpty()) {
                    // 可能已经登录了
                    _loginCheckedAt = 0L
                    if (isLogin()) return@withContext true
                    // 尝试识别 Discuz 错误页
                    val discuzErr = parseDiscuzError(lastLoginPage)
                    if (discuzErr != null) throw Exception(discuzErr)
                    val preview = Jsoup.parse(lastLoginPage).body()?.text()?.take(40)?.trim() ?: ""
                    val msg = if (lastLoginPage.isNotEmpty())
                        "无法打开登录页面（收到的页面异常：${preview.ifEmpty { "空白" }}），请切换网络后重试"
                    else
                        "无法打开登录页面，请检查网络连接后重试"
                    throw Exception(msg)
                }

                // cookietime 2592000 seconds asks for a 30-day session. questionid 0 with an empty
                // answer means no security question is used.
                val fields = mapOf(
                    "formhash" to formhash,
                    "referer" to "${baseUrl}forum.php",
                    "fastloginfield" to "username",
                    "cookietime" to "2592000",
                    "username" to account,
                    "password" to credential,
                    "questionid" to "0",
                    "answer" to "",
                    "submit" to "true"
                )

                // The response body is not inspected. Success is judged afterwards from the
                // cookies or a fresh login check.
                httpPost(
                    "${baseUrl}member.php?mod=logging&action=login&loginsubmit=yes&loginfield=username&mobile=2",
                    fields
                )

                // Resetting the timestamp stops a stale cached "false" from hiding a login that
                // just succeeded. An auth cookie is accepted at once. Otherwise isLogin re-reads
                // the home page, and a false result is reported as bad credentials.
                _loginCheckedAt = 0L
                if (cookieJar?.hasAuthCookie() == true) {
                    _loginCache = true; _loginCheckedAt = System.currentTimeMillis()
                    fetchUserInfo()
                } else if (!isLogin()) {
                    throw Exception("登录失败，请检查用户名和密码")
                }
                true
            }
        }

    override suspend fun logout() {
        withContext(Dispatchers.IO) {
            try {
                // 从首页提取退出链接并访问
                val html = httpGet("${baseUrl}forum.php?mobile=2")
                // Finds the escaped logout href: the regex takes the run of non-quote characters
                // around the logout query, so group 0 is the whole attribute value.
                val logoutM = Regex("[^\"']*mod=logging&amp;action=logout[^\"']*").find(html)
                if (logoutM != null) {
                    // Unescapes the ampersands and prefixes baseUrl when the link is relative. A
                    // failure of the logout request itself is ignored.
                    val raw = logoutM.groupValues[0].replace("&amp;", "&")
                    val logoutUrl = if (raw.startsWith("http")) raw else "${baseUrl}$raw"
                    runCatching { httpGet(logoutUrl) }
                }
            } catch (_: Exception) {}
            // Local session state is cleared even when the site could not be reached, so the
            // plugin always reports logged out after this call.
            cookieJar?.clear()
            _currentUid = ""
            _currentName = ""
            _loginCache = false
            _loginCheckedAt = 0L
        }
    }

    // ── 板块加载 ──

    override suspend fun getHomeForums(): Result<List<ForumInfo>> = runCatching {
        // JSON forum index first. An exception or an empty list results in a single default board,
        // so the caller never receives an empty list on success.
        withContext(Dispatchers.IO) {
            val forums = try {
                parseForumIndexJson(httpGetBytes("${baseUrl}api/mobile/index.php?version=4&module=forumindex"))
            } catch (_: Exception) {
                emptyList()
            }

            if (forums.isNotEmpty()) sortForums(forums)
            else listOf(ForumInfo(defaultFid, defaultForumName, baseUrl))
        }
    }

    /** 按固定的板块顺序排序 */
    private fun sortForums(forums: List<ForumInfo>): List<ForumInfo> {
        // Fixed display order by fid, applied through the comparator built from this list.
        val order = listOf("43", "38", "39", "42", "44", "48", "40", "41", "46", "47", "2")
        return forums.sortedWith(ForumOrderComparator(order))
    }

    private fun parseForumIndexJson(bytes: ByteArray): List<ForumInfo> {
        // Tries UTF-8 and then GBK (UTF-8 again if GBK is unavailable). A charset is accepted only
        // if it gives the Variables object, the forumlist array, and at least one entry with both
        // fid and name.
        for (charset in listOf(Charsets.UTF_8, runCatching { Charset.forName("GBK") }.getOrDefault(Charsets.UTF_8))) {
            try {
                val variables = JSONObject(String(bytes, charset)).optJSONObject("Variables") ?: continue
                val forumList = variables.optJSONArray("forumlist") ?: continue
                val out = mutableListOf<ForumInfo>()
                for (i in 0 until forumList.length()) {
                    val forum = forumList.optJSONObject(i) ?: continue
                    val fid = forum.optString("fid").trim()
                    val name = forum.optString("name").trim()
                    if (fid.isNotEmpty() && name.isNotEmpty()) out.add(ForumInfo(fid, name, baseUrl))
                }
                if (out.isNotEmpty()) return out
            } catch (_: Exception) {}
        }
        return emptyList()
    }

    override suspend fun getThreadList(fid: String, page: Int): Result<List<ThreadItem>> = runCatching {
        withContext(Dispatchers.IO) {
            // 尝试JSON API
            val jsonThreads = try {
                // fid and page go into the query string as given, without encoding. An empty or
                // unparseable JSON result falls through to the HTML page.
                parseThreadListJson(httpGetBytes("${baseUrl}api/mobile/index.php?version=4&module=forumdisplay&fid=$fid&page=$page"), fid)
            } catch (_: Exception) {
                emptyList()
            }
            if (jsonThreads.isNotEmpty()) return@withContext jsonThreads

            // 回退移动端HTML
            val html = httpGet("${baseUrl}forum.php?mod=forumdisplay&fid=$fid&page=$page&mobile=2")
            val doc = Jsoup.parse(html)
            val threads = mutableListOf<ThreadItem>()

            // Each thread row needs a viewthread link with a numeric tid and non-empty own link
            // text. Rows failing any check, or throwing, are skipped silently.
            doc.select("div.threadlist li").forEach { li ->
                try {
                    val a = li.selectFirst("a[href*=viewthread]") ?: return@forEach
                    val href = a.attr("href")
                    val tid = Regex("[?&]tid=(\\d+)").find(href)?.groupValues?.get(1) ?: return@forEach
                    val title = a.ownText().trim()
                    if (title.isEmpty()) return@forEach

                    val author = li.selectFirst("span.by")?.text()?.trim() ?: "匿名"

                    // 回复数: span.num
                    val replyCount = li.selectFirst("span.num")?.text()?.toIntOrNull() ?: 0

                    // A sticky icon in the row marks the thread as pinned. The author text falls
                    // back to the fixed anonymous label, and a missing or non-numeric reply count
                    // becomes 0.
                    val isSticky = li.selectFirst("span.icon_top") != null

                    // The href is joined directly to baseUrl with ampersands unescaped, which
                    // assumes the site gives relative links.
                    val url = "${baseUrl}${href.replace("&amp;", "&")}"
                    threads.add(
                        ThreadItem(
                            tid = tid, title = title, author = author,
                            replyCount = replyCount, url = url, fid = fid,
                            isTop = isSticky
                        )
                    )
                } catch (_: Exception) {}
            }
            threads
        }
    }

    /**
     * Same charset loop as the forum parser. Entries without tid or subject are dropped. A
     * displayorder above 0 means pinned and a digest above 0 means featured. url is just the site
     * root here, unlike the HTML path.
     */
    private fun parseThreadListJson(bytes: ByteArray, fid: String): List<ThreadItem> {
        for (charset in listOf(Charsets.UTF_8, runCatching { Charset.forName("GBK") }.getOrDefault(Charsets.UTF_8))) {
            try {
                val variables = JSONObject(String(bytes, charset)).optJSONObject("Variables") ?: continue
                val items = variables.optJSONArray("forum_threadlist") ?: continue
                val out = mutableListOf<ThreadItem>()
                for (i in 0 until items.length()) {
                    val item = items.optJSONObject(i) ?: continue
                    val tid = item.optString("tid").trim()
                    val title = item.optString("subject").trim()
                    if (tid.isEmpty() || title.isEmpty()) continue
                    out.add(
                        ThreadItem(
                            tid = tid, title = title,
                            author = item.optString("author").ifEmpty { "匿名" },
                            authorId = item.optString("authorid"),
                            replyCount = item.optInt("replies"),
                            viewCount = item.optInt("views"),
                            url = baseUrl, fid = fid,
                            isTop = item.optInt("displayorder") > 0,
                            isEssence = item.optInt("digest") > 0
                        )
                    )
                }
                if (out.isNotEmpty()) return out
            } catch (_: Exception) {}
        }
        return emptyList()
    }

    // ── 帖子详情 ──

    override suspend fun getThreadDetail(tid: String, page: Int): Result<ThreadDetail> = runCatching {
        // Removes every pid mapped to this thread before parsing. Without this, the skip-known-pid
        // checks would drop all posts on a second visit.
        withContext(Dispatchers.IO) {
            tidByPid.values.removeAll(setOf(tid))
            // 尝试 JSON API
            try {
                // The JSON path returns only when it builds a full detail. Any exception or null
                // result falls back to page 1 of the mobile HTML view.
                val detail = parseThreadDetailJson(
                    httpGetBytes("${baseUrl}api/mobile/index.php?version=4&module=viewthread&tid=$tid"), tid
                )
                if (detail != null) return@withContext detail
            } catch (_: Exception) {}

            // 回退移动端HTML
            val html = httpGet("${baseUrl}forum.php?mod=viewthread&tid=$tid&page=1&mobile=2")
            // The first h2 is the title, with a fixed fallback when it is missing or blank.
            val doc = Jsoup.parse(html)

            val title = doc.selectFirst("h2")?.text()?.trim()?.takeIf { it.isNotEmpty() } ?: "帖子详情"

            val posts = mutableListOf<PostItem>()
            var threadAuthor = ""
            var threadAuthorId = ""
            var threadTime = ""
            var threadContent = ""

            // Discuz 移动端帖子楼层: div.plc[id^=pid]
            doc.select("div.plc[id^=pid]").forEachIndexed { index, div ->
                try {
                    // Each post block's id is "pid" followed by the post id. Stripping the prefix
                    // gives the key recorded in tidByPid.
                    val pid = div.attr("id").removePrefix("pid")
                    if (pid.isEmpty()) return@forEachIndexed
                    tidByPid[pid] = tid

                    val authi = div.select("ul.authi li")

                    // 楼层: 第一个 li 中的 em
                    val floorEl = authi.getOrNull(0)?.selectFirst("em")
                    // The first list item's em holds the floor text such as "5#", which is
                    // normalised for display.
                    val floorLabel = normalizeFloorLabel(floorEl?.text()?.trim() ?: "")

                    // 作者
                    val authorEl = authi.getOrNull(0)?.selectFirst("b a")
                    val author = authorEl?.text()?.trim() ?: "匿名"
                    val authorHref = authorEl?.attr("href") ?: ""
                    // Author id comes from the uid parameter of the author link. Without a link it
                    // stays "", so the post is never marked as the user's own.
                    val authorId = Regex("uid=(\\d+)").find(authorHref)?.groupValues?.get(1) ?: ""

                    // 时间: 第二个 li 去掉 em 后的文本
                    var time = ""
                    val dateSpan = authi.getOrNull(1)
                    if (dateSpan != null) {
                        // Removing the em elements changes the parsed document, leaving only the
                        // date text in this item.
                        dateSpan.select("em").remove()
                        time = dateSpan.text().trim()
                    }

                    // 正文
                    val contentDiv = div.selectFirst("div.message")
                    val content = contentDiv?.html() ?: ""

                    // The first block on the page is taken as the opening post. Its fields become
                    // the thread's author, time and content, and its pid is recorded for
                    // editThread.
                    val isOp = (index == 0)
                    val isOwnPost = authorId.isNotEmpty() && authorId == _currentUid

                    if (isOp) {
                        opPidByTid[tid] = pid
                        threadAuthor = author
                        threadAuthorId = authorId
                        threadTime = time
                        threadContent = content
                    }

                    // Floor 0 for the opening post, else the position on the page. The post is
                    // editable only if it is the user's own and the cached login state is true.
                    // The opening post carries no floor label.
                    posts.add(
                        PostItem(
                            pid, author, authorId, time, content,
                            if (isOp) 0 else index,
                            isOp, isOwnPost, isOwnPost && _loginCache,
                            false, "html",
                            if (isOp) "" else floorLabel
                        )
                    )
                } catch (_: Exception) {}
            }

            // A page with no parseable post blocks (deleted thread, error page) fails the whole
            // call.
            if (posts.isEmpty()) throw Exception("帖子加载失败或帖子不存在")

            // 从回复表单提取 fid
            try {
                // The board id is read from the reply form's action URL. It is recorded for
                // replyThread, and nothing is stored if the form is absent.
                val replyForm = doc.selectFirst("form[action*=action=reply]")
                val action = replyForm?.attr("action") ?: ""
                Regex("[?&]fid=(\\d+)").find(action.replace("&amp;", "&"))?.let {
                    fidByTid[tid] = it.groupValues[1]
                }
            } catch (_: Exception) {}

            // 回复总数（估算）
            var totalReplies = posts.size - 1
            // The estimate uses the highest page number linked on the page. Example: links to
            // pages 2, 3 and 7 give 7 × 20 = 140. With a single page it stays at posts minus the
            // opening post.
            try {
                val pagePattern = Regex("mod=viewthread&amp;tid=$tid&amp;page=(\\d+)")
                val pages = pagePattern.findAll(html).mapNotNull(PageNumberParser).toList()
                val maxPage = pages.maxOrNull() ?: 1
                if (maxPage > 1) {
                    totalReplies = maxPage * replyPageSize
                }
            } catch (_: Exception) {}

            // The board falls back to defaultFid, and the view count is 0 because the HTML path
            // does not read it.
            ThreadDetail(
                tid, title, threadAuthor, threadAuthorId, threadTime,
                threadContent, fidByTid[tid] ?: defaultFid, totalReplies, 0,
                posts, posts.firstOrNull()?.canEdit == true, false
            )
        }
    }

    override suspend fun loadMoreReplies(tid: String, page: Int): Result<List<PostItem>> =
        runCatching {
            withContext(Dispatchers.IO) {
                // 尝试 JSON API
                try {
                    // isMorePage drops the opening post. A non-null list is returned even when it
                    // is empty (for example, all pids already seen), so the HTML fallback runs
                    // only when there is no postlist or an exception occurs.
                    val posts = parsePostListJson(
                        httpGetBytes("${baseUrl}api/mobile/index.php?version=4&module=viewthread&tid=$tid&page=$page"),
                        tid, isMorePage = true
                    )
                    if (posts != null) return@withContext posts
                } catch (_: Exception) {}

                // 回退移动端HTML
                val html = httpGet("${baseUrl}forum.php?mod=viewthread&tid=$tid&page=$page&mobile=2")
                val doc = Jsoup.parse(html)
                val result = mutableListOf<PostItem>()

                doc.select("div.plc[id^=pid]").forEachIndexed { index, div ->
                    try {
                        val pid = div.attr("id").removePrefix("pid")
                        // Already-seen posts are skipped, so asking for the same page again
                        // returns only posts not handed out before.
                        if (pid.isEmpty() || tidByPid.containsKey(pid)) return@forEachIndexed

                        val authi = div.select("ul.authi li")
                        val floorEl = authi.getOrNull(0)?.selectFirst("em")
                        val floorLabel = normalizeFloorLabel(floorEl?.text()?.trim() ?: "")

                        val authorEl = authi.getOrNull(0)?.selectFirst("b a")
                        val author = authorEl?.text()?.trim() ?: "匿名"
                        val authorHref = authorEl?.attr("href") ?: ""
                        val authorId = Regex("uid=(\\d+)").find(authorHref)?.groupValues?.get(1) ?: ""

                        var time = ""
                        val dateSpan = authi.getOrNull(1)
                        if (dateSpan != null) {
                            dateSpan.select("em").remove()
                            time = dateSpan.text().trim()
                        }

                        val contentDiv = div.selectFirst("div.message")
                        val content = contentDiv?.html() ?: ""

                        val isOwnPost = authorId.isNotEmpty() && authorId == _currentUid
                        tidByPid[pid] = tid

                        // Floor from page position. Example: page 3, third block (index 2) gives
                        // (3 − 1) × 20 + 2 = 42.
                        val floor = (page - 1) * replyPageSize + index
                        result.add(
                            PostItem(
                                pid, author, authorId, time, content,
                                floor,
                                false, isOwnPost, isOwnPost && _loginCache,
                                false, "html",
                                floorLabel
                            )
                        )
                    } catch (_: Exception) {}
                }
                result
            }
        }

    // ── 回帖 ──

    override suspend fun replyThread(tid: String, content: String, replyToPid: String?): Result<Boolean> =
        runCatching {
            // Login is checked first. The thread page is then fetched only to get a fresh formhash
            // for the reply form.
            withContext(Dispatchers.IO) {
                if (!isLogin()) throw Exception("请先登录爱盲论坛")

                // 获取表单hash (通过移动端URL)
                val threadHtml = httpGet("${baseUrl}forum.php?mod=viewthread&tid=$tid&mobile=2")
                val formhash = parseFormhash(threadHtml)
                if (formhash.isEmpty()) throw Exception("回复表单加载失败，请稍后重试")
                // Uses the fid recorded when the thread was loaded. A thread never opened in this
                // session is posted under defaultFid.
                val fid = fidByTid[tid] ?: defaultFid

                // The shared tail BBCode is appended to the reply text before posting.
                val msg = TailManager.appendTailBBCode(content)

                val fields = mapOf("formhash" to formhash, "message" to msg)

                val (finalUrl, resp) = httpPost(
                    "${baseUrl}forum.php?mod=post&action=reply&fid=$fid&tid=$tid&extra=&replysubmit=yes&mobile=2", fields
                )

                // 错误检测：可能返回了错误页
                parseDiscuzError(resp)?.let { throw Exception(it) }
                // A site error text wins over the generic message. Success requires a redirect
                // back to a thread view URL.
                if (!finalUrl.contains("mod=viewthread")) throw Exception("回复失败，请稍后重试")
                true
            }
        }

    // ── 发帖 ──

    override suspend fun postThread(fid: String, title: String, content: String, typeid: String): Result<Boolean> =
        runCatching {
            // Loads the new-thread form to get formhash and posttime. A form without formhash is
            // checked for a site error (no permission, for example) before the generic failure is
            // thrown.
            withContext(Dispatchers.IO) {
                if (!isLogin()) throw Exception("请先登录爱盲论坛")

                // 获取表单 (含 formhash + posttime)
                val formHtml = httpGet("${baseUrl}forum.php?mod=post&action=newthread&fid=$fid&mobile=2")
                val formhash = parseFormhash(formHtml)
                if (formhash.isEmpty()) {
                    parseDiscuzError(formHtml)?.let { throw Exception(it) }
                    throw Exception("发帖表单加载失败，请稍后重试")
                }
                val posttimeM = Regex("name=\"posttime\"[^>]*value=['\"](\\d+)").find(formHtml)
                // Without a posttime field, the current Unix time in seconds is sent instead.
                val posttime = posttimeM?.groupValues?.get(1) ?: (System.currentTimeMillis() / 1000).toString()

                val msg = TailManager.appendTailBBCode(content)

                val fields = mapOf(
                    "formhash" to formhash,
                    "posttime" to posttime,
                    "topicsubmit" to "yes",
                    "subject" to title,
                    "message" to msg
                )

                val (finalUrl, resp) = httpPost(
                    "${baseUrl}forum.php?mod=post&action=newthread&fid=$fid&extra=&topicsubmit=yes&mobile=2",
                    fields
                )

                parseDiscuzError(resp)?.let { throw Exception(it) }
                // As with replies, only a final URL on a thread view counts as a created thread.
                if (!finalUrl.contains("mod=viewthread")) throw Exception("发帖失败，请稍后重试")
                true
            }
        }

    // ── 编辑 ──

    override suspend fun editPost(pid: String, content: String): Result<Boolean> = runCatching {
        // The pid must have been seen while reading a thread, because the edit URL also needs its
        // tid. That check comes before the login check.
        withContext(Dispatchers.IO) {
            val tid = tidByPid[pid] ?: throw Exception("请先进入该帖子再编辑")
            if (!isLogin()) throw Exception("请先登录爱盲论坛")

            // 获取编辑表单 (含 formhash, posttime, fid)
            val formHtml = httpGet("${baseUrl}forum.php?mod=post&action=edit&pid=$pid&tid=$tid&mobile=2")
            val formhash = parseFormhash(formHtml)
            if (formhash.isEmpty()) {
                parseDiscuzError(formHtml)?.let { throw Exception(it) }
                throw Exception("编辑表单加载失败，请稍后重试")
            }

            val posttimeM = Regex("name=\"posttime\"[^>]*value=['\"](\\d+)").find(formHtml)
            val posttime = posttimeM?.groupValues?.get(1) ?: (System.currentTimeMillis() / 1000).toString()

            // Board id from the edit form's hidden field, falling back to defaultFid.
            val fidM = Regex("name=\"fid\"[^>]*value=['\"](\\d+)").find(formHtml)
            val fid = fidM?.groupValues?.get(1) ?: defaultFid

            // Unlike replies and new threads, the message is sent without the appended tail.
            val fields = mapOf(
                "formhash" to formhash,
                "posttime" to posttime,
                "fid" to fid,
                "tid" to tid,
                "pid" to pid,
                "page" to "",
                "editsubmit" to "yes",
                "message" to content
            )

            val (finalUrl, resp) = httpPost(
                "${baseUrl}forum.php?mod=post&action=edit&extra=&editsubmit=yes&mobile=2",
                fields
            )

            parseDiscuzError(resp)?.let { throw Exception(it) }
            if (!finalUrl.contains("mod=viewthread")) throw Exception("编辑失败，请稍后重试")
            true
        }
    }

    override suspend fun editThread(tid: String, title: String, content: String): Result<Boolean> =
        runCatching {
            withContext(Dispatchers.IO) {
                // Edits the thread through its first post's id, which exists only after
                // getThreadDetail or a JSON post list has parsed that post.
                val pid = opPidByTid[tid] ?: throw Exception("请先进入该帖子再编辑")
                if (!isLogin()) throw Exception("请先登录爱盲论坛")

                val formHtml = httpGet("${baseUrl}forum.php?mod=post&action=edit&pid=$pid&tid=$tid&mobile=2")
                val formhash = parseFormhash(formHtml)
                if (formhash.isEmpty()) {
                    parseDiscuzError(formHtml)?.let { throw Exception(it) }
                    throw Exception("编辑表单加载失败，请稍后重试")
                }

                val posttimeM = Regex("name=\"posttime\"[^>]*value=['\"](\\d+)").find(formHtml)
                val posttime = posttimeM?.groupValues?.get(1) ?: (System.currentTimeMillis() / 1000).toString()
                val fidM = Regex("name=\"fid\"[^>]*value=['\"](\\d+)").find(formHtml)
                val fid = fidM?.groupValues?.get(1) ?: defaultFid

                // Same fields as editPost plus subject, so the title and the first post body
                // change together.
                val fields = mapOf(
                    "formhash" to formhash, "posttime" to posttime,
                    "fid" to fid, "tid" to tid, "pid" to pid,
                    "page" to "", "editsubmit" to "yes",
                    "subject" to title, "message" to content
                )

                val (finalUrl, resp) = httpPost(
                    "${baseUrl}forum.php?mod=post&action=edit&extra=&editsubmit=yes&mobile=2", fields
                )
                parseDiscuzError(resp)?.let { throw Exception(it) }
                if (!finalUrl.contains("mod=viewthread")) throw Exception("编辑失败，请稍后重试")
                true
            }
        }

    // ── JSON 解析帖子详情 ──

    private fun parseThreadDetailJson(bytes: ByteArray, tid: String): ThreadDetail? {
        // A charset is accepted only when the thread object has a replies count, since -1 is the
        // missing marker. A missing postlist or no new posts returns null at once instead of
        // trying the next charset.
        for (charset in listOf(Charsets.UTF_8, runCatching { Charset.forName("GBK") }.getOrDefault(Charsets.UTF_8))) {
            try {
                val vars = JSONObject(String(bytes, charset)).optJSONObject("Variables") ?: continue
                val threadInfo = vars.optJSONObject("thread") ?: continue
                val replyCount = threadInfo.optInt("replies", -1)
                if (replyCount < 0) continue

                val posts = parsePostListJsonFromVars(vars, tid, isMorePage = false) ?: return null
                if (posts.isEmpty()) return null

                val op = posts.first()
                // Stores the thread's board id, keeping the previous or default value when the
                // JSON fid is blank.
                fidByTid[tid] = threadInfo.optString("fid").ifEmpty { fidByTid[tid] ?: defaultFid }

                // Author, time, content and editability come from the first parsed post. The reply
                // and view counts come from the thread object.
                return ThreadDetail(
                    tid,
                    threadInfo.optString("subject").ifEmpty { "帖子详情" },
                    op.author,
                    op.authorId,
                    op.postTime,
                    op.content,
                    fidByTid[tid] ?: defaultFid,
                    replyCount,
                    threadInfo.optInt("views"),
                    posts,
                    op.canEdit,
                    false
                )
            } catch (_: Exception) {}
        }
        return null
    }

    private fun parsePostListJson(bytes: ByteArray, tid: String, isMorePage: Boolean): List<PostItem>? {
        for (charset in listOf(Charsets.UTF_8, runCatching { Charset.forName("GBK") }.getOrDefault(Charsets.UTF_8))) {
            try {
                val vars = JSONObject(String(bytes, charset)).optJSONObject("Variables") ?: continue
                // A null post list (no postlist array) moves on to the next charset. A parsed list
                // is returned even if empty.
                return parsePostListJsonFromVars(vars, tid, isMorePage) ?: continue
            } catch (_: Exception) {}
        }
        return null
    }

    /**
     * Builds posts from the postlist array. Returns null only when the array is missing.
     * Already-known pids are skipped and each new pid is recorded against tid.
     */
    private fun parsePostListJsonFromVars(vars: JSONObject, tid: String, isMorePage: Boolean): List<PostItem>? {
        val postList = vars.optJSONArray("postlist") ?: return null
        val result = mutableListOf<PostItem>()
        for (i in 0 until postList.length()) {
            val item = postList.optJSONObject(i) ?: continue
            val pid = item.optString("pid").trim()
            if (pid.isEmpty() || tidByPid.containsKey(pid)) continue

            val number = item.optInt("number", 0)
            // A post counts as the opening post when first is 1 or its position number is 1. On
            // later pages such posts are skipped.
            val isOp = item.optInt("first", 0) == 1 || number == 1
            if (isMorePage && isOp) continue

            val authorId = item.optString("authorid").trim()
            val author = item.optString("author").ifEmpty { item.optString("username") }.ifEmpty { "匿名" }
            val dateline = item.optLong("dateline", 0L)
            // dateline is Unix seconds, multiplied by 1000 for Date and formatted in the device's
            // locale and time zone. Zero or missing gives "".
            val postTime = if (dateline > 0) {
                try {
                    SimpleDateFormat("yyyy-M-d HH:mm:ss", Locale.getDefault())
                        .format(Date(dateline * 1000))
                } catch (_: Exception) { "" }
            } else ""

            try {
                val content = item.optString("message")
                // Floor from the site's position number minus one. Example: number 6 gives 5.
                // Without a number, the next slot in this result is used, so the first such reply
                // gets 1.
                val floor = if (isOp) 0 else if (number > 1) number - 1 else result.size + 1
                val isOwnPost = authorId.isNotEmpty() && authorId == _currentUid

                // Only floors 1 to 3 get the fixed labels. Other replies and the opening post get
                // none.
                val floorLabel = if (isOp) "" else when (floor) {
                    1 -> "沙发"
                    2 -> "板凳"
                    3 -> "地板"
                    else -> ""
                }

                tidByPid[pid] = tid
                if (isOp) opPidByTid[tid] = pid

                result.add(
                    PostItem(
                        pid,
                        author,
                        authorId,
                        postTime,
                        content,
                        floor,
                        isOp,
                        isOwnPost,
                        isOwnPost && _loginCache,
                        false,
                        "html",
                        floorLabel
                    )
                )
            } catch (_: Exception) {}
        }
        return result
    }

    private fun normalizeFloorLabel(label: String): String {
        // "1#" 转成 "1楼"
        val numOnly = Regex("^(\\d+)#$").find(label.trim())
        // Labels not of the digits-then-# form are returned trimmed and unchanged.
        if (numOnly != null) return "${numOnly.groupValues[1]}楼"
        return label.trim()
    }

    // ── 搜索 & 用户中心 ──

    override suspend fun searchThreads(keyword: String, page: Int): Result<List<ThreadItem>> =
        runCatching {
            withContext(Dispatchers.IO) {
                // The keyword is URL-encoded as UTF-8. Results come only from the mobile HTML
                // search page.
                val encoded = URLEncoder.encode(keyword, "UTF-8")
                val html = httpGet("${baseUrl}search.php?mod=forum&srchtxt=$encoded&searchsubmit=yes&page=$page&mobile=2")
                val doc = Jsoup.parse(html)
                val threads = mutableListOf<ThreadItem>()

                // Scans every list item on the page, so any li holding a thread link with a tid
                // and non-blank text is taken as a result.
                doc.select("li").forEach { li ->
                    try {
                        val a = li.selectFirst("a[href*=viewthread]") ?: return@forEach
                        val href = a.attr("href")
                        val tid = Regex("[?&]tid=(\\d+)").find(href)?.groupValues?.get(1) ?: return@forEach
                        val title = a.text().trim()
                        if (title.isEmpty()) return@forEach

                        val author = li.selectFirst("span.by")?.text()?.trim() ?: "匿名"
                        val url = "${baseUrl}${href.replace("&amp;", "&")}"
                        // Search rows carry no reply count or board, so these are 0 and "".
                        threads.add(
                            ThreadItem(
                                tid = tid, title = title, author = author,
                                replyCount = 0, url = url, fid = "",
                                isTop = false
                            )
                        )
                    } catch (_: Exception) {}
                }
                threads
            }
        }

    override suspend fun getUserProfile(uid: String): Result<UserProfile> = runCatching {
        withContext(Dispatchers.IO) {
            val html = httpGet("${baseUrl}home.php?mod=space&uid=$uid&mobile=2")
            val doc = Jsoup.parse(html)
            // The username is the page title before the profile-page suffix, or a fallback built
            // from the uid.
            val title = doc.title().substringBefore("的个人资料").trim()
                .ifEmpty { "用户$uid" }

            val bodyText = doc.body()?.text() ?: ""
            // Finds the label followed by optional spaces and digits in the page's visible text. A
            // missing or non-numeric value gives 0. The label is inserted into the pattern
            // unescaped.
            fun numAfter(label: String): Int =
                Regex("$label\\s*(\\d+)").find(bodyText)?.groupValues?.get(1)?.toIntOrNull() ?: 0

            UserProfile(
                uid = uid, username = title,
                credits = numAfter("积分")
            )
        }
    }

    // ── 格式化 ──

    override fun formatQuote(floor: Int, author: String, content: String): String {
        // Strips tags and keeps at most 150 characters. Example: 200 characters of text become the
        // first 150 plus an ellipsis.
        val plain = content.replace(Regex("<[^>]+>"), "").trim()
        val short = if (plain.length > 150) plain.take(150) + "…" else plain
        return "[quote]$author：\n$short[/quote]\n\n"
    }

    override fun formatAudio(url: String, desc: String): String {
        // Audio is sent as a plain link with a fixed suffix after the description.
        return "[url=$url]$desc（音频链接）[/url]"
    }

    override fun formatLink(url: String, desc: String): String {
        return "[url=$url]$desc[/url]"
    }

    // ── PersistentCookieJar ──

    private inner class PersistentCookieJar(private val context: Context) : CookieJar {

        /**
         * Every cookie is kept under one fixed host key, whatever URL set it.
         */
        private val cookieStore = ConcurrentHashMap<String, MutableList<Cookie>>()
        /**
         * Persists cookies as a single string in the plugin's private preferences, so the session
         * survives restarts.
         */
        private val prefs = context.getSharedPreferences("plugin_aimang", Context.MODE_PRIVATE)

        /**
         * Restores the "name=value; name=value" string written by saveCookies, splitting each pair
         * at its first "=". Restored cookies get the site domain and path "/", because only names
         * and values were saved.
         */
        init {
            val saved = prefs.getString("cookies", "") ?: ""
            if (saved.isNotEmpty()) {
                saved.split("; ").forEach { pair ->
                    val eq = pair.indexOf("=")
                    if (eq > 0) {
                        val name = pair.substring(0, eq)
                        val value = pair.substring(eq + 1)
                        val cookie = Cookie.Builder()
                            .name(name).value(value)
                            .domain("aimang.net").path("/")
                            .build()
                        cookieStore.getOrPut("aimang.net") { mutableListOf() }.add(cookie)
                    }
                }
            }
        }

        @Synchronized
        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            val host = "aimang.net"
            cookieStore.getOrPut(host) { mutableListOf() }.apply {
                // 同名旧 cookie 先移除
                removeAll(CookieNameMatcher(cookies))
                cookies.filter { it.expiresAt > System.currentTimeMillis() }.forEach { add(it) }
            }
            saveCookies()
        }

        @Synchronized
        override fun loadForRequest(url: HttpUrl): List<Cookie> {
            // OkHttp's Cookie.matches keeps only cookies whose domain, path and secure flag fit
            // the request URL.
            val all = cookieStore.flatMap { it.value }
            return all.filter { it.matches(url) }
        }

        /**
         * Clears memory and the saved preference string. logout relies on this to end the session
         * locally.
         */
        fun clear() { cookieStore.clear(); prefs.edit().remove("cookies").apply() }

        @Synchronized
        fun hasAuthCookie(): Boolean {
            return cookieStore.values.any { list ->
                list.any { it.name.endsWith("_auth") && it.value.isNotEmpty() }
            }
        }

        /**
         * Writes only names and values, joined by "; ". Expiry and other attributes are not saved.
         */
        private fun saveCookies() {
            val sb = StringBuilder()
            cookieStore.values.forEach { list ->
                list.forEach { c ->
                    if (sb.isNotEmpty()) sb.append("; ")
                    sb.append(c.name).append("=").append(c.value)
                }
            }
            prefs.edit().putString("cookies", sb.toString()).apply()
        }

    }

}
