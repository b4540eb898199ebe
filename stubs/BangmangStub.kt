// Stand-in, not part of the app: replacement server for 帮盲社区 (BangmangPlugin, https://bbs.abm365.cn/api), held in memory.
// Written from the plugin's calls: JSON answers {code, errMsg, data}, code "0" on success; the token of login goes in Authorization.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpsExchange
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID

class BangmangStub : HttpHandler {
    class User(val id: Int, val mobile: String, val password: String, val name: String, val level: String)
    class Section(val id: Int, val name: String, val description: String)
    class Post(val id: Int, var sectionId: Int, val userId: Int, var title: String, var body: String, val time: String,
               val top: Int = 0, val essence: Int = 0, var views: Int = 0)
    class Reply(val id: Int, val postId: Int, val userId: Int, var body: String, val time: String, val floor: Int, val audio: String? = null)

    val users = listOf(User(1, "13800000001", "secret1", "小明", "会员"), User(2, "13800000002", "secret2", "小红", "版主"))
    val sections = listOf(Section(1, "综合交流", "闲聊与求助"), Section(2, "软件分享", "读屏软件与应用"), Section(3, "站务公告", "社区公告"))
    val posts = mutableListOf<Post>()
    val replies = mutableListOf<Reply>()
    val tokens = mutableMapOf<String, Int>()
    var plainRequests = 0
    private var nextId = 100

    init {
        posts += Post(1, 1, 2, "置顶：社区守则", "请友善发言。", now(), top = 1)
        for (i in 2..25) posts += Post(i, 1, 1 + i % 2, "交流帖 $i", "第 $i 帖的内容", now(), essence = if (i == 5) 1 else 0)
        posts += Post(26, 2, 1, "读屏软件推荐", "推荐几款好用的读屏软件。", now())
        posts += Post(27, 2, 2, "有声书资源", "<a href=\"http://bbs.abm365.cn/book\">有声书</a>", now())
        for (i in 1..25) replies += Reply(nextId++, 1, 1 + i % 2, "回复 $i", now(), i, if (i == 23) "https://files.example/voice.mp3" else null)
    }

    private fun now() = SimpleDateFormat("yyyy-MM-dd HH:mm").format(Date())

    @Synchronized
    override fun handle(ex: HttpExchange) {
        val x = Exchange(ex)
        if (ex !is HttpsExchange) plainRequests++
        val path = x.path.removePrefix("/api")
        // Tokens live only in this map and never expire. The whole Authorization value must equal
        // a token exactly, with no scheme prefix removed.
        val me = users.firstOrNull { it.id == tokens[x.header("Authorization") ?: ""] }
        val body = if (x.method == "POST" || x.method == "PUT") Json.read(x.bodyText) else emptyMap()
        val seg = path.trim('/').split('/')
        val id = seg.getOrNull(1)?.toIntOrNull()
        when {
            path == "/user/login" -> {
                val u = users.firstOrNull { it.mobile == body["mobile"] && it.password == body["password"] }
                    ?: return x.json(fail("1", "用户名或密码错误"))
                val token = UUID.randomUUID().toString()
                tokens[token] = u.id
                x.json(ok(token))
            }
            path == "/user" -> {
                val u = x.query["id"]?.let { q -> users.firstOrNull { it.id.toString() == q } ?: return x.json(fail("404", "用户不存在")) }
                    ?: me ?: return x.json(fail("401", "请先登录"))
                x.json(ok(mapOf("id" to u.id, "name" to u.name, "level" to u.level, "mobile" to u.mobile,
                    "point" to posts.count { it.userId == u.id } * 5 + replies.count { it.userId == u.id })))
            }
            path == "/section" -> x.json(ok(sections.map { mapOf("id" to it.id, "name" to it.name, "description" to it.description) }))
            path == "/post/new" -> x.json(ok(mapOf("list" to page(x, posts.sortedByDescending { it.id }.map(::item)))))
            path == "/post/search" -> {
                val key = x.query["keyword"] ?: ""
                x.json(ok(mapOf("list" to page(x, posts.filter { key.isNotEmpty() && it.title.contains(key) }.sortedByDescending { it.id }.map(::item)))))
            }
            seg[0] == "section" && x.method == "GET" -> {
                val list = posts.filter { it.sectionId == id }.sortedWith(compareByDescending<Post> { it.top }.thenByDescending { it.id })
                x.json(ok(mapOf("postPage" to mapOf("list" to page(x, list.map(::item))))))
            }
            seg[0] == "post" && x.method == "GET" -> {
                val p = posts.firstOrNull { it.id == id } ?: return x.json(fail("404", "帖子不存在"))
                p.views++
                x.json(ok(item(p) + mapOf("body" to p.body, "sectionId" to p.sectionId)))
            }
            path == "/reply" && x.method == "GET" -> {
                val list = replies.filter { it.postId.toString() == x.query["postId"] }
                x.json(ok(mapOf("total" to list.size, "list" to page(x, list.map {
                    mapOf("id" to it.id, "userId" to it.userId, "userName" to name(it.userId), "body" to it.body, "createTime" to it.time, "floor" to it.floor,
                        "audioList" to listOfNotNull(it.audio?.let { a -> mapOf("name" to "语音", "url" to a) }))
                }))))
            }
            // Every branch above this one reads without a login. Every branch below writes, so it
            // needs a token.
            me == null -> x.json(fail("401", "请先登录"))
            path == "/post" && x.method == "POST" -> {
                val sid = num(body["sectionId"])
                if (sections.none { it.id == sid }) return x.json(fail("4", "板块不存在"))
                // The seeded posts are 1 to 27, and the seeded replies take ids 100 to 124, so the
                // first new post gets id 125 and sorting by id still means newest first.
                val p = Post(nextId++, sid, me.id, body["title"].toString(), body["body"].toString(), now())
                posts += p
                x.json(ok(null))
            }
            path == "/reply" && x.method == "POST" -> {
                val pid = num(body["postId"])
                if (posts.none { it.id == pid }) return x.json(fail("404", "帖子不存在"))
                // A floor is the highest floor so far plus one, so deleting the last reply lets
                // its floor number be used again.
                val floor = (replies.filter { it.postId == pid }.maxOfOrNull { it.floor } ?: 0) + 1
                replies += Reply(nextId++, pid, me.id, body["body"].toString(), now(), floor)
                x.json(ok(null))
            }
            path == "/post" && x.method == "PUT" -> {
                val p = posts.firstOrNull { it.id == num(body["id"]) } ?: return x.json(fail("404", "帖子不存在"))
                if (p.userId != me.id) return x.json(fail("403", "无权编辑"))
                p.title = body["title"].toString(); p.body = body["body"].toString(); p.sectionId = num(body["sectionId"])
                x.json(ok(null))
            }
            path == "/reply" && x.method == "PUT" -> {
                val r = replies.firstOrNull { it.id == num(body["id"]) } ?: return x.json(fail("404", "回复不存在"))
                if (r.userId != me.id) return x.json(fail("403", "无权编辑"))
                r.body = body["body"].toString()
                x.json(ok(null))
            }
            seg[0] == "post" && x.method == "DELETE" -> {
                val p = posts.firstOrNull { it.id == id } ?: return x.json(fail("404", "帖子不存在"))
                if (p.userId != me.id) return x.json(fail("403", "无权删除"))
                posts -= p; replies.removeAll { it.postId == p.id }
                x.json(ok(null))
            }
            seg[0] == "reply" && x.method == "DELETE" -> {
                val r = replies.firstOrNull { it.id == id } ?: return x.json(fail("404", "回复不存在"))
                if (r.userId != me.id) return x.json(fail("403", "无权删除"))
                replies -= r
                x.json(ok(null))
            }
            else -> x.send(404, "not found")
        }
    }

    private fun item(p: Post) = mapOf("id" to p.id, "title" to p.title, "userId" to p.userId, "userName" to name(p.userId),
        "createTime" to p.time, "replyCount" to replies.count { it.postId == p.id }, "viewCount" to p.views, "top" to p.top, "essence" to p.essence)

    private fun name(uid: Int) = users.first { it.id == uid }.name
    private fun num(v: Any?) = (v as? Number)?.toInt() ?: v?.toString()?.toIntOrNull() ?: 0
    private fun <T> page(x: Exchange, list: List<T>): List<T> {
        val size = x.query["pageSize"]?.toIntOrNull() ?: 20
        val from = ((x.query["pageNum"]?.toIntOrNull() ?: 1) - 1) * size
        return list.drop(from).take(size)
    }
    private fun ok(data: Any?) = mapOf("code" to "0", "errMsg" to "", "data" to data)
    private fun fail(code: String, msg: String) = mapOf("code" to code, "errMsg" to msg, "data" to null)
}
