// Stand-in, not part of the app: replacement server for 爱盲论坛 (AimangPlugin, http://www.aimang.net/), held in memory.
// Serves what the plugin calls: the mobile API JSON (forumindex, forumdisplay, viewthread) and the mobile HTML pages
// (home, login, post/reply/edit forms with formhash, search, space), with an `_auth` cookie as the session.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.security.MessageDigest

class AimangStub : HttpHandler {
    class User(val uid: Int, val name: String, val password: String)
    class Post(val pid: Int, val author: User, var message: String, val dateline: Long)
    class Topic(val tid: Int, val fid: String, var subject: String, val author: User, val displayorder: Int = 0) {
        val posts = mutableListOf<Post>(); var views = 0
        val lastpost get() = posts.last().dateline
    }

    val users = listOf(User(1, "tester", "secret123"), User(2, "lanlan", "pass456"))
    val forums = linkedMapOf("50" to "站务公告", "43" to "宽心聊吧", "38" to "技术交流")
    val topics = mutableListOf<Topic>()
    val threadsPerPage = 10
    val postsPerPage = 20
    var logouts = 0
    private var nextPid = 1
    private var clock = 1_700_000_000L

    init {
        for (i in 1..12) newTopic("43", "宽心话题$i", users[i % 2], "话题${i}的正文", if (i == 1) 1 else 0)
        for (i in 1..21) addPost(topics[0], users[i % 2], if (i != 3) "第${i}条回复" else
            "听[url=http://www.aimang.net/song.mp3]歌曲[/url]，看[url=http://www.aimang.net/]爱盲官网[/url]")
        newTopic("38", "读屏软件技巧", users[1], "技巧分享")
        newTopic("50", "论坛公告", users[0], "欢迎光临")
    }

    private fun newTopic(fid: String, subject: String, user: User, message: String, top: Int = 0) =
        Topic((topics.maxOfOrNull { it.tid } ?: 0) + 1, fid, subject, user, top).also { topics.add(it); addPost(it, user, message) }

    private fun addPost(t: Topic, user: User, message: String) = t.posts.add(Post(nextPid++, user, message, clock++))

    /**
     * The session cookie is md5 of the uid, a tab and the password, so each user gets the same
     * value on every login and keeps it until logout. userOf finds the user by recomputing this
     * value for every user.
     */
    private fun md5(s: String) = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
    private fun auth(u: User) = md5("${u.uid}\t${u.password}")
    /**
     * Each formhash is fixed per user: the first 8 hex characters of md5 of "formhash" plus the
     * uid, with 0 for guests. The login form uses the guest value and every other form uses the
     * user's, and none of them ever changes over time.
     */
    private fun formhash(u: User?) = md5("formhash${u?.uid ?: 0}").take(8)
    private fun userOf(x: Exchange) = users.find { auth(it) == x.cookies["aimang_2132_auth"] }
    private fun topic(x: Exchange) = topics.find { it.tid.toString() == x.params["tid"] }

    @Synchronized
    override fun handle(ex: HttpExchange) {
        val x = Exchange(ex); val q = x.params; val me = userOf(x)
        when (x.path) {
            "/api/mobile/index.php" -> x.json(mapOf("Version" to "4", "Variables" to when (q["module"]) {
                "forumindex" -> mapOf("forumlist" to forums.map { (fid, name) -> mapOf("fid" to fid, "name" to name) })
                "forumdisplay" -> mapOf("forum_threadlist" to topics.filter { it.fid == q["fid"] }
                    .sortedWith(compareBy({ -it.displayorder }, { -it.lastpost })).page(q, threadsPerPage).map { t ->
                        mapOf("tid" to t.tid, "subject" to t.subject, "author" to t.author.name, "authorid" to t.author.uid,
                            "replies" to t.posts.size - 1, "views" to t.views, "displayorder" to t.displayorder, "digest" to 0)
                    })
                "viewthread" -> topic(x)?.let { t ->
                    if ((q["page"] ?: "1") == "1") t.views++
                    mapOf("thread" to mapOf("tid" to t.tid, "subject" to t.subject, "replies" to t.posts.size - 1, "views" to t.views),
                        "postlist" to t.posts.withIndex().toList().page(q, postsPerPage).map { (i, p) ->
                            mapOf("pid" to p.pid, "number" to i + 1, "first" to if (i == 0) 1 else 0, "author" to p.author.name,
                                "authorid" to p.author.uid, "dateline" to p.dateline, "message" to render(p.message))
                        })
                } ?: emptyMap<String, Any>()
                else -> emptyMap<String, Any>()
            }))
            "/forum.php" -> when {
                q["mod"] == null -> page(x, if (me == null) "<a href=\"member.php?mod=logging&amp;action=login\">登录</a>"
                    else "<a href=\"home.php?mod=space&amp;uid=${me.uid}\">${me.name}</a> " +
                        "<a href=\"member.php?mod=logging&amp;action=logout&amp;formhash=${formhash(me)}\">退出</a>")
                q["mod"] == "viewthread" -> topic(x)?.let { t -> page(x, "<h2>${esc(t.subject)}</h2>${form(me, "forum.php?mod=post&amp;action=reply&amp;fid=${t.fid}&amp;tid=${t.tid}")}") }
                    ?: message(x, "抱歉，指定的主题不存在或已被删除")
                q["mod"] == "post" -> post(x, me)
                else -> x.send(404, "not found")
            }
            "/member.php" -> when {
                // Logout never checks the formhash it is sent. It only counts the call in logouts
                // and expires the cookie.
                q["action"] == "logout" -> { logouts++; ex.responseHeaders.add("Set-Cookie", "aimang_2132_auth=; path=/; max-age=0"); redirect(x, "forum.php?mobile=2") }
                x.method == "GET" -> page(x, form(null, "member.php?mod=logging&amp;action=login&amp;loginsubmit=yes"))
                q["formhash"] != formhash(null) -> message(x, "抱歉，您的请求来路不正确或表单验证串不符，无法提交")
                else -> users.find { it.name == q["username"] && it.password == q["password"] }?.let {
                    x.setCookie("aimang_2132_auth", auth(it)); redirect(x, "forum.php?mobile=2")
                } ?: message(x, "登录失败，您还可以尝试 4 次")
            }
            "/search.php" -> {
                val word = q["srchtxt"].orEmpty().trim()
                val found = if (word.isEmpty()) emptyList() else topics.filter { it.subject.contains(word, true) }.sortedBy { -it.lastpost }
                page(x, found.page(q, threadsPerPage).joinToString("") {
                    "<li><a href=\"forum.php?mod=viewthread&amp;tid=${it.tid}\">${esc(it.subject)}</a><span class=\"by\">${it.author.name}</span></li>"
                })
            }
            "/home.php" -> users.find { it.uid.toString() == q["uid"] }?.let { u ->
                val threads = topics.count { it.author == u }
                val posts = topics.sumOf { t -> t.posts.count { it.author == u } }
                x.html("<html><head><title>${u.name}的个人资料</title></head><body><ul><li>主题数 $threads</li>" +
                    "<li>帖子数 $posts</li><li>积分 ${threads * 2 + posts}</li></ul></body></html>")
            } ?: message(x, "抱歉，您指定的用户空间不存在")
            else -> x.send(404, "not found")
        }
    }

    /** forum.php?mod=post: the newthread, reply and edit forms (GET) and their submits (POST). */
    private fun post(x: Exchange, me: User?) {
        val q = x.params; val action = q["action"]
        if (me == null) return message(x, "您需要先登录才能继续本操作")
        val t = if (action == "newthread") null else topic(x) ?: return message(x, "抱歉，指定的主题不存在或已被删除")
        val p = if (action == "edit") t!!.posts.find { it.pid.toString() == q["pid"] && it.author == me } ?: return message(x, "抱歉，您没有权限编辑此帖") else null
        if (action == "newthread" && q["fid"] !in forums) return message(x, "抱歉，指定的版块不存在")
        if (x.method == "GET") return page(x, form(me, "forum.php?mod=post&amp;action=$action") + if (t != null) "<input type=\"hidden\" name=\"fid\" value=\"${t.fid}\" />" else "")
        if (q["formhash"] != formhash(me)) return message(x, "抱歉，您的请求来路不正确或表单验证串不符，无法提交")
        val text = q["message"].orEmpty().trim()
        if (text.isEmpty() || (action == "newthread" && q["subject"].isNullOrBlank())) return message(x, "抱歉，您尚未输入标题或内容")
        val target = when (action) {
            "newthread" -> newTopic(q["fid"]!!, q["subject"]!!.trim(), me, text)
            "reply" -> t!!.also { addPost(it, me, text) }
            else -> t!!.also { p!!.message = text; if (p == it.posts.first()) q["subject"]?.takeIf { s -> s.isNotBlank() }?.let { s -> it.subject = s } }
        }
        redirect(x, "forum.php?mod=viewthread&tid=${target.tid}&mobile=2")
    }

    private fun <T> List<T>.page(q: Map<String, String>, size: Int): List<T> {
        val n = (q["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        return drop((n - 1) * size).take(size)
    }

    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
    /** The stored BBCode as the HTML that the API hands out: links, quotes and line breaks. */
    private fun render(s: String) = esc(s).replace(Regex("\\[url=([^\\]]+)](.*?)\\[/url]"), "<a href=\"$1\">$2</a>")
        .replace("[quote]", "<blockquote>").replace("[/quote]", "</blockquote>").replace("\n", "<br />")
    /**
     * The form holds only the hidden formhash and posttime, and posttime is the stub's post
     * counter clock.
     */
    private fun form(me: User?, action: String) = "<form method=\"post\" action=\"$action\">" +
        "<input type=\"hidden\" name=\"formhash\" value=\"${formhash(me)}\" /><input type=\"hidden\" name=\"posttime\" value=\"$clock\" /></form>"
    private fun page(x: Exchange, body: String) = x.html("<html><body>$body</body></html>")
    private fun message(x: Exchange, text: String) =
        x.html("<html><head><title>提示信息</title></head><body><div class=\"jump_c\"><p id=my_message>$text</p></div></body></html>")
    private fun redirect(x: Exchange, to: String) { x.ex.responseHeaders.set("Location", to); x.send(302, "") }
}
