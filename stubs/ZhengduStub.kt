// Stand-in, not part of the app: replacement server for 争渡论坛 (ZhengduPlugin, https://www.zd.hk/), held in memory.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID

/**
 * Answers the *.htm paths that ZhengduPlugin calls with JSON {status, message}: status 1 done, 0 refused,
 * 1001 when the auth it sends is missing or no longer valid. Ids go out as strings, counts as numbers.
 * Seeded with a small forum: users with passwords, three boards (two with thread types), threads and replies.
 */
class ZhengduStub : HttpHandler {
    class User(val uid: Int, val username: String, val email: String, val password: String, val groupname: String, val sign: String = "") {
        val follows = mutableSetOf<Int>()
        var attendanceNum = 0
        var attendanceCredits = 0
        var lastCheckIn = ""
    }
    class Forum(val fid: Int, val name: String, val types: Map<Int, String>)
    class Post(val pid: Int, val uid: Int, var message: String, val dateline: Long)
    class Thread(val tid: Int, val fid: Int, var subject: String, val uid: Int, val typeid: Int) {
        val posts = mutableListOf<Post>()
        var views = 0
        var top = 0
        var digest = 0
        val dateline get() = posts.first().dateline
        val lastpost get() = posts.last().dateline
    }

    val users = mutableListOf<User>()
    private val auths = mutableMapOf<String, Int>()
    private val forums = listOf(
        Forum(1, "争渡茶馆", mapOf(1 to "闲聊", 2 to "求助")),
        Forum(2, "软件交流", mapOf(3 to "分享", 4 to "讨论")),
        Forum(3, "站务公告", emptyMap())
    )
    val threads = mutableListOf<Thread>()
    private var nextPid = 1
    private var clock = System.currentTimeMillis() / 1000 - 7 * 86400
    private val regdate = clock
    private var seeded = false

    init {
        users += User(1, "争渡测试员", "tester@zd.hk", "zd123456", "普通会员")
        users += User(2, "老读者", "reader@zd.hk", "reader888", "版主", "读屏让世界更近")
        for (i in 3..24) users += User(i, "听友$i", "fan$i@zd.hk", "fan$i", "新手上路").also { it.follows += 1 }
        users[0].follows += 2
        addThread(3, "论坛公告：欢迎来到争渡", 2, 0, "<p>发帖前请先阅读版规。</p>").top = 1
        for (i in 1..21) addThread(1, "茶馆话题$i", 2 + i % 3, 1 + i % 2, "<p>第${i}个话题的内容</p>")
        addThread(1, "我的第一帖", 1, 1, "<p>大家好，我是新来的。</p>")
        val big = addThread(2, "读屏软件使用心得", 2, 3,
            "<p>分享一段语音：</p><audio src=\"https://www.zd.hk/upload/tip.mp3\">使用技巧</audio><p>详见<a href=\"https://www.zd.hk/\">争渡首页</a></p>")
        big.digest = 1
        for (i in 1..24) big.posts += Post(nextPid++, if (i % 3 == 0) 1 else 2 + i % 2, "<p>第${i}条回复</p>", tick())
        seeded = true
    }

    /** The seed is spread over the past week, ten minutes apart; later posts take the present time. */
    private fun tick(): Long = (if (seeded) maxOf(clock + 1, System.currentTimeMillis() / 1000) else clock + 600).also { clock = it }

    private fun addThread(fid: Int, subject: String, uid: Int, typeid: Int, message: String) =
        Thread(threads.size + 1, fid, subject, uid, typeid).also { it.posts += Post(nextPid++, uid, message, tick()); threads += it }

    private fun fmt(t: Long, pattern: String = "yyyy-MM-dd HH:mm") = SimpleDateFormat(pattern).format(Date(t * 1000))
    private fun day(offset: Int) = fmt(System.currentTimeMillis() / 1000 + offset * 86400L, "yyyy-MM-dd")
    private fun <T> List<T>.page(page: Int) = drop((page - 1) * 20).take(20)
    private fun ok(message: Any?) = mapOf("status" to 1, "message" to message)
    private fun no(message: String) = mapOf("status" to 0, "message" to message)
    private fun user(uid: String?) = users.find { "${it.uid}" == uid }
    private fun replies(uid: Int) = threads.sumOf { t -> t.posts.drop(1).count { it.uid == uid } }

    private fun item(t: Thread) = mapOf(
        "tid" to "${t.tid}", "fid" to "${t.fid}", "subject" to t.subject, "uid" to "${t.uid}",
        "username" to user("${t.uid}")!!.username, "posts" to t.posts.size, "views" to t.views, "top" to t.top,
        "digest" to t.digest, "typeid1" to "${t.typeid}", "dateline_fmt" to fmt(t.dateline), "lastpost_fmt" to fmt(t.lastpost)
    )

    private fun profile(u: User, viewer: User): Map<String, Any?> {
        val threadCount = threads.count { it.uid == u.uid }
        return mapOf(
            "uid" to "${u.uid}", "username" to u.username, "groupname" to u.groupname, "threads" to threadCount,
            "myposts" to replies(u.uid), "credits" to 2 * threadCount + replies(u.uid) + u.attendanceCredits,
            "follows" to u.follows.size, "followeds" to users.count { u.uid in it.follows }, "sign" to u.sign,
            "regdate_fmt" to fmt(regdate), "isonline" to if (u.uid in auths.values) 1 else 0,
            "followstatus" to if (u.uid in viewer.follows) 1 else 0,
            "attendancenum" to u.attendanceNum, "attendancecredits" to u.attendanceCredits
        )
    }

    private fun login(p: Map<String, String>): Map<String, Any?> {
        val u = users.find { it.email == p["email"] || it.username == p["email"] } ?: return no("用户不存在")
        if (u.password != p["password"]) return no("密码错误")
        // One session per account: a new login ends the older auth.
        auths.values.removeAll { it == u.uid }
        val auth = UUID.randomUUID().toString().replace("-", "")
        auths[auth] = u.uid
        return ok(mapOf("user" to mapOf("uid" to "${u.uid}", "username" to u.username, "auth" to auth)))
    }

    private fun post(p: Map<String, String>, me: User, reply: Boolean): Map<String, Any?> {
        val message = p["message"].orEmpty().trim()
        if (message.isEmpty()) return no("内容不能为空")
        if (reply) {
            val t = threads.find { "${it.tid}" == p["tid"] } ?: return no("主题不存在")
            t.posts += Post(nextPid++, me.uid, message, tick())
            return ok("回复成功")
        }
        val f = forums.find { "${it.fid}" == p["fid"] } ?: return no("请选择版块")
        val subject = p["subject"].orEmpty().trim()
        if (subject.isEmpty()) return no("标题不能为空")
        val type = p["typeid1"]?.toIntOrNull() ?: 0
        if (f.types.isNotEmpty() && type !in f.types) return no("请选择主题分类")
        addThread(f.fid, subject, me.uid, type, message)
        return ok("发帖成功")
    }

    private fun update(p: Map<String, String>, me: User): Map<String, Any?> {
        val t = threads.find { t -> t.posts.any { "${it.pid}" == p["pid"] } } ?: return no("帖子不存在")
        val po = t.posts.first { "${it.pid}" == p["pid"] }
        if (po.uid != me.uid) return no("无权编辑此帖")
        if (p["message"].isNullOrBlank()) return no("内容不能为空")
        po.message = p["message"]!!
        if (po === t.posts.first() && !p["subject"].isNullOrBlank()) t.subject = p["subject"]!!
        return ok("编辑成功")
    }

    private fun checkIn(me: User): Map<String, Any?> {
        if (me.lastCheckIn == day(0)) return no("今天已经签到过了")
        me.attendanceNum = if (me.lastCheckIn == day(-1)) me.attendanceNum + 1 else 1
        me.attendanceCredits += 5
        me.lastCheckIn = day(0)
        return ok("5,签到成功，已连续签到${me.attendanceNum}天，获得5积分")
    }

    @Synchronized
    override fun handle(ex: HttpExchange) {
        val x = Exchange(ex)
        val p = x.params
        val name = x.path.trim('/')
        if (name == "user-login.htm") return x.json(login(p))
        val me = user("${auths[p["auth"]]}") ?: return x.json(mapOf("status" to 1001, "message" to "auth 无效"))
        val page = p["page"]?.toIntOrNull() ?: 1
        val list = { l: List<Thread> -> ok(mapOf("threadlist" to l.page(page).map(::item))) }
        val people = { l: List<User> -> ok(mapOf("list" to l.page(page).map { profile(it, me) })) }
        x.json(when (name) {
            "user-index.htm" -> user(p["uid"])?.let { ok(profile(it, me)) } ?: no("用户不存在")
            "index-forumlist.htm" -> ok(forums.map { f ->
                mapOf("fid" to "${f.fid}", "name" to f.name,
                    "types" to mapOf("typeid1" to f.types.map { (id, n) -> mapOf("id" to "$id", "name" to n) }))
            })
            "index-index.htm" -> list(when (p["orderby"]) {
                "dateline" -> threads.sortedByDescending { it.dateline }
                "views" -> threads.sortedByDescending { it.views }
                "replies" -> threads.sortedByDescending { it.posts.size }
                "digest" -> threads.filter { it.digest == 1 }.sortedByDescending { it.lastpost }
                else -> threads.sortedByDescending { it.lastpost }
            })
            "forum-index.htm" -> if (forums.none { "${it.fid}" == p["fid"] }) no("版块不存在") else
                list(threads.filter { "${it.fid}" == p["fid"] }.sortedWith(compareBy({ -it.top }, { -it.lastpost })))
            "thread-index.htm" -> threads.find { "${it.tid}" == p["tid"] }?.let { t ->
                if (page == 1) t.views++
                ok(mapOf("thread" to item(t), "postlist" to t.posts.withIndex().toList().page(page).map { (i, po) ->
                    mapOf("pid" to "${po.pid}", "uid" to "${po.uid}", "username" to user("${po.uid}")!!.username,
                        "message" to po.message, "dateline_fmt" to fmt(po.dateline), "floor" to i)
                }))
            } ?: no("主题不存在")
            "post-post.htm", "post-thread.htm" -> post(p, me, name == "post-post.htm")
            "post-update.htm" -> update(p, me)
            "search-index.htm" -> p["keyword"].orEmpty().trim().let { k ->
                if (k.isEmpty()) no("请输入关键词") else list(threads.filter { it.subject.contains(k, true) }.sortedByDescending { it.lastpost })
            }
            "user-thread.htm" -> list(threads.filter { "${it.uid}" == p["uid"] }.sortedByDescending { it.dateline })
            "user-post.htm" -> list(threads.filter { t -> t.posts.drop(1).any { "${it.uid}" == p["uid"] } }.sortedByDescending { it.lastpost })
            "user-friends.htm" -> people(user(p["uid"])?.let { u -> users.filter { it.uid in u.follows } }.orEmpty())
            "user-fans.htm" -> people(users.filter { u -> p["uid"] in u.follows.map { "$it" } })
            "follow-create.htm" -> user(p["uid"])?.let { u ->
                if (u === me) no("不能关注自己") else if (me.follows.add(u.uid)) ok("关注成功") else no("已经关注过了")
            } ?: no("用户不存在")
            "follow-delete.htm" -> if (me.follows.removeIf { "$it" == p["uid"] }) ok("已取消关注") else no("尚未关注该用户")
            "attendance-post.htm" -> checkIn(me)
            else -> return x.send(404, "not found")
        })
    }
}
