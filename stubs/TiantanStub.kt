// Stand-in, not part of the app: replacement server for 天坦社区 (TiantanPlugin, https://bbs.tatans.cn), held in memory.
// Written from the plugin's calls: JSON under /api, {"code", "description", "detail"}, md5 password, token header.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.security.MessageDigest
import java.util.UUID

class TiantanStub : HttpHandler {
    class User(val id: Int, val phone: String, val passwordMd5: String, val username: String, val bio: String, val inTime: Long)
    class Tag(val id: Int, val name: String)
    class Topic(val id: Int, var title: String, var content: String, val tagId: Int, val userId: Int, val inTime: Long, val top: Boolean = false, var view: Int = 0)
    class Comment(val id: Int, val topicId: Int, val parentId: Int?, val userId: Int, var content: String, val inTime: Long)

    val users = listOf(User(1, "13800000001", md5("tiantan1"), "天天", "读屏爱好者", 1_600_000_000), User(2, "13800000002", md5("tiantan2"), "坦坦", "", 1_650_000_000))
    val tags = listOf(Tag(1, "天坦茶馆·有料闲聊"), Tag(2, "读屏软件"), Tag(3, "求助问答"))
    val topics = linkedMapOf<Int, Topic>()
    val comments = linkedMapOf<Int, Comment>()
    val tokens = mutableMapOf<String, User>()
    private var nextId = 1000

    init {
        // 25 threads: page 2 of "全部帖子" and of tag 1 (size 20); thread 1 is pinned; replies on thread 25, one nested, with an audio tag and a link.
        for (i in 1..25) topics[i] = Topic(i, "测试帖子$i", "<p>第${i}帖的内容</p>", if (i <= 22) 1 else 2, 1 + i % 2, 1_700_000_000L + i * 60, top = i == 1)
        val extra = mapOf(2 to " <audio src=\"https://files.example/song.mp3\">歌曲</audio>", 3 to " <a href=\"https://app-site.example/\">官网</a>")
        for (i in 1..4) comments[100 + i] = Comment(100 + i, 25, if (i == 4) 101 else null, 1 + i % 2, "<p>回复$i${extra[i] ?: ""}</p>", 1_700_003_600L + i * 60)
    }

    override fun handle(ex: HttpExchange) {
        val x = Exchange(ex)
        synchronized(this) { x.json(answer(x)) }
    }

    private fun answer(x: Exchange): Map<String, Any?> {
        val me = x.header("token")?.let { tokens[it] }
        val p = x.path.removePrefix("/api")
        val id = p.substringAfterLast('/').toIntOrNull()
        val body by lazy { Json.read(x.bodyText) }
        return when {
            x.method == "POST" && p == "/login" -> {
                val u = users.find { it.phone == body["phone"] && it.passwordMd5 == body["password"] } ?: return fail(400, "手机号或密码错误")
                val token = UUID.randomUUID().toString()
                tokens[token] = u
                ok(mapOf("token" to token, "user" to mapOf("id" to u.id, "username" to u.username)))
            }
            x.method == "GET" && p == "/tags" ->
                ok(mapOf("records" to tags.map { t -> mapOf("id" to t.id, "name" to t.name, "topicCount" to topics.values.count { it.tagId == t.id }) }))
            x.method == "GET" && p == "/index" -> page(x, topics.values.filter { t -> x.query["tagId"]?.let { it == t.tagId.toString() } ?: true })
            x.method == "GET" && p == "/topic/search" -> page(x, topics.values.filter { it.title.contains(x.query["keyword"] ?: "", ignoreCase = true) })
            x.method == "GET" && p == "/user/info" -> {
                val u = x.query["id"]?.takeIf { it.isNotEmpty() }?.let { q -> users.find { it.id.toString() == q } ?: return fail(404, "用户不存在") }
                    ?: me ?: return fail(401, "请先登录")
                // The plugin reads one number from a profile: the score, counted from the user's threads and replies.
                val score = topics.values.count { it.userId == u.id } * 5 + comments.values.count { it.userId == u.id }
                ok(mapOf("id" to u.id, "username" to u.username, "bio" to u.bio, "score" to score, "inTime" to u.inTime))
            }
            x.method == "GET" && p.startsWith("/topic/") -> {
                val t = topics[id] ?: return fail(404, "帖子不存在")
                t.view++
                ok(mapOf("topic" to row(t) + mapOf("content" to t.content), "topicUser" to user(t.userId), "comments" to tree(t.id, null)))
            }
            me == null -> fail(401, "请先登录")
            x.method == "POST" && p == "/topic" -> {
                val tag = tags.find { it.name == body["tag"] } ?: return fail(400, "标签不存在")
                val t = Topic(++nextId, body["title"].toString(), body["content"].toString(), tag.id, me.id, now())
                topics[t.id] = t
                ok(mapOf("id" to t.id))
            }
            x.method == "POST" && p == "/comment" -> {
                val t = (body["topicId"] as? Number)?.let { topics[it.toInt()] } ?: return fail(404, "帖子不存在")
                val c = Comment(++nextId, t.id, (body["commentId"] as? Number)?.toInt(), me.id, body["content"].toString(), now())
                comments[c.id] = c
                ok(mapOf("id" to c.id))
            }
            p.startsWith("/topic/") -> {
                val t = topics[id] ?: return fail(404, "帖子不存在")
                if (t.userId != me.id) return fail(403, "无权操作")
                if (x.method == "DELETE") { topics.remove(t.id); comments.values.removeAll { it.topicId == t.id } }
                else { t.title = body["title"].toString(); t.content = body["content"].toString() }
                ok(null)
            }
            p.startsWith("/comment/") -> {
                val c = comments[id] ?: return fail(404, "评论不存在")
                if (c.userId != me.id) return fail(403, "无权操作")
                if (x.method == "DELETE") drop(c.id) else c.content = body["content"].toString()
                ok(null)
            }
            else -> fail(404, "接口不存在")
        }
    }

    private fun drop(cid: Int) {
        comments.remove(cid)
        comments.values.filter { it.parentId == cid }.forEach { drop(it.id) }
    }

    private fun page(x: Exchange, list: List<Topic>): Map<String, Any?> {
        val no = x.query["pageNo"]?.toIntOrNull() ?: 1
        val size = x.query["size"]?.toIntOrNull() ?: 20
        val sorted = list.sortedWith(compareByDescending<Topic> { it.top }.thenByDescending { last(it) ?: it.inTime }.thenByDescending { it.id })
        return ok(mapOf("records" to sorted.drop((no - 1) * size).take(size).map(::row), "total" to list.size, "current" to no))
    }

    private fun now() = System.currentTimeMillis() / 1000

    private fun last(t: Topic) = comments.values.filter { it.topicId == t.id }.maxOfOrNull { it.inTime }

    private fun row(t: Topic) = mapOf(
        "id" to t.id, "title" to t.title, "userId" to t.userId, "username" to user(t.userId)["username"],
        "inTime" to t.inTime, "lastCommentTime" to last(t), "commentCount" to comments.values.count { it.topicId == t.id },
        "view" to t.view, "top" to t.top, "tags" to listOf(mapOf("id" to t.tagId, "name" to tags.first { it.id == t.tagId }.name)))

    private fun user(uid: Int) = users.first { it.id == uid }.let { mapOf("id" to it.id, "username" to it.username) }

    private fun tree(tid: Int, parent: Int?): List<Map<String, Any?>> = comments.values.filter { it.topicId == tid && it.parentId == parent }.map {
        mapOf("id" to it.id, "userId" to it.userId, "username" to user(it.userId)["username"], "inTime" to it.inTime, "content" to it.content, "children" to tree(tid, it.id))
    }

    private fun ok(detail: Any?) = mapOf("code" to 200, "description" to "成功", "detail" to detail)
    private fun fail(code: Int, message: String) = mapOf("code" to code, "description" to message, "detail" to null)

    companion object {
        fun md5(s: String) = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
