// Stand-in, not part of the app: replacement for the app's own servers, held in memory —
// app-config.example (ConfigManager's config.json), updates.example (HotUpdateManager's hotupdate.json,
// version-history.json, and the clock whose Date header TimeSyncManager reads), policy.example (the
// privacy-policy version and pages), riskbackend.example (RiskControlApi: policy, check, log, report),
// files.example and uploads.example (uploads, served back under /files/), app-site.example (the site's pages).
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.net.URLEncoder
import java.util.Collections

class AppServersStub : HttpHandler {
    companion object {
        val HOSTS = listOf("app-config.example", "updates.example", "policy.example", "riskbackend.example",
            "files.example", "uploads.example", "app-site.example")
    }

    /** Versions a test may raise to make the served documents "newer". */
    @Volatile var configVersion = 1
    @Volatile var hotUpdateVersion = 1
    @Volatile var privacyPolicyVersion = "1.0.0"
    /** When set, every app server drops the connection unanswered, as if unreachable. */
    @Volatile var down = false

    /** version-history.json's entries: version, releaseDate, title, platform, changes. */
    val versions: MutableList<Map<String, Any?>> = Collections.synchronizedList(mutableListOf<Map<String, Any?>>(
        mapOf("version" to "1.0.0", "releaseDate" to "2026-01-10", "title" to "首个版本",
            "platform" to listOf("android", "ios"), "changes" to listOf("四个社区", "语音回复")),
        mapOf("version" to "0.9.0", "releaseDate" to "2025-12-01", "title" to "iOS 预览",
            "platform" to listOf("ios"), "changes" to listOf("仅 iOS"))
    ))

    /** The risk server's env rules (ids as DeviceRiskChecker knows them; a test may serve others), and what it was sent. */
    @Volatile var envRules = listOf(
        rule("root_magisk", "Root权限(Magisk)", "high", 3), rule("root_su", "Root权限(SuperSU)", "high", 3),
        rule("emulator", "模拟器环境", "high", 3), rule("developer_mode", "开发者模式", "medium", 1),
        rule("xposed", "Xposed/LSPosed框架", "high", 4), rule("frida", "Frida动态注入", "high", 4),
        rule("vpn", "VPN/代理连接", "low", 1), rule("proxy", "HTTP代理设置", "low", 1),
        rule("debugger", "调试器/ADB连接", "medium", 2))
    val checks: MutableList<Map<String, Any?>> = Collections.synchronizedList(mutableListOf())
    val logs: MutableList<Map<String, Any?>> = Collections.synchronizedList(mutableListOf())
    val reports: MutableList<Map<String, Any?>> = Collections.synchronizedList(mutableListOf())

    /** Uploaded files by id: name, content type, bytes, and the token they came with. */
    class Upload(val name: String, val type: String, val data: ByteArray, val token: String)
    val uploads: MutableMap<String, Upload> = Collections.synchronizedMap(linkedMapOf())

    private fun rule(id: String, name: String, level: String, severity: Int) =
        mapOf("id" to id, "name" to name, "level" to level, "severity" to severity)

    override fun handle(ex: HttpExchange) {
        // The stub returns without an answer, and the dispatcher's finally then closes the
        // exchange, so the client sees a dropped connection.
        if (down) return
        val e = Exchange(ex)
        val host = (e.header("Host") ?: "").substringBefore(':')
        when {
            host == "app-config.example" && e.path == "/download/config.json" -> e.json(mapOf(
                "version" to configVersion,
                "plugins" to mapOf("aimang" to mapOf("base_url" to "http://www.aimang.net/", "encoding" to "UTF-8"),
                    "plugin_bangmang" to mapOf("base_url" to "https://bbs.abm365.cn/api", "content_format" to "json"),
                    "plugin_tiantan" to mapOf("base_url" to "https://bbs.tatans.cn", "supports_delete" to true),
                    "plugin_zhengdu" to mapOf("base_url" to "https://www.zd.hk/", "content_format" to "html"))))
            host == "updates.example" && e.path == "/download/hotupdate.json" -> e.json(mapOf(
                "version" to hotUpdateVersion, "feature_flags" to mapOf("voice_reply" to true),
                "community_overrides" to emptyMap<String, Any>(), "resources" to emptyMap<String, Any>()))
            host == "updates.example" && e.path == "/version-history.json" -> e.json(mapOf("versions" to versions.toList()))
            // The JDK's server stamps every answer with its own clock's Date header, which TimeSyncManager reads.
            host == "updates.example" && e.path == "/" -> e.send(200, "ok")
            host == "policy.example" && e.path == "/privacy-policy-version.json" -> e.json(mapOf("version" to privacyPolicyVersion))
            host == "riskbackend.example" -> risk(e)
            (host == "files.example" || host == "uploads.example") && e.path == "/upload" && e.method == "POST" -> upload(e, host)
            (host == "files.example" || host == "uploads.example") && e.path.startsWith("/files/") -> {
                val up = uploads[e.path.removePrefix("/files/").substringBefore('/')]
                if (up == null) e.send(404, "no such file") else e.send(200, up.data, up.type)
            }
            host == "policy.example" || host == "app-site.example" -> e.html("<html><body><h1>${host}${e.path}</h1></body></html>")
            else -> e.send(404, "not found")
        }
    }

    private fun risk(e: Exchange) {
        val ok = mapOf("code" to 0, "msg" to "ok")
        when (e.path) {
            "/risk/policy" -> e.json(ok + ("data" to mapOf("policy" to mapOf("version" to "3.0.0",
                "privacy_policy_version" to privacyPolicyVersion, "env_rules" to envRules, "refresh_interval_hours" to 24))))
            "/risk/check" -> {
                val body = Json.read(e.bodyText)
                checks += body
                @Suppress("UNCHECKED_CAST")
                val env = body["env_result"] as? Map<String, Any?> ?: emptyMap()
                val matched = envRules.filter { env[it["id"]] == true }
                // No matched rule gives a score of 10, low and allowed. Xposed, frida and emulator
                // all matched give 10+40+40+30=120, high and not allowed, since allow needs a
                // score under 100.
                val score = 10 + matched.sumOf { (it["severity"] as Int) * 10 }
                val level = when { matched.any { it["level"] == "high" } -> "high"; matched.isNotEmpty() -> "medium"; else -> "low" }
                e.json(ok + ("data" to mapOf("allow" to (score < 100), "risk_score" to score, "risk_level" to level,
                    "should_warn" to (level == "high"), "warnings" to matched.map { "检测到${it["name"]}" },
                    "matched_env_rules" to matched)))
            }
            "/risk/log" -> { logs += Json.read(e.bodyText); e.json(ok) }
            "/risk/report" -> { reports += Json.read(e.bodyText); e.json(ok) }
            else -> e.json(mapOf("code" to 404, "msg" to "not found"), 404)
        }
    }

    private fun upload(e: Exchange, host: String) {
        val token = e.header("X-Upload-Token")
        val file = e.multipart["file"]
        when {
            // Any non-empty X-Upload-Token is accepted. It is only stored with the file.
            token.isNullOrEmpty() -> e.json(mapOf("error" to "missing token"), 401)
            file == null || file.data.isEmpty() -> e.json(mapOf("error" to "no file"), 400)
            else -> {
                // Ids come from the map size plus one, so the first upload is served as
                // /files/1/<encoded name>.
                val id = (uploads.size + 1).toString()
                val name = file.filename ?: "upload.bin"
                uploads[id] = Upload(name, file.contentType ?: "application/octet-stream", file.data, token)
                e.json(mapOf("url" to "https://$host/files/$id/" + URLEncoder.encode(name, "UTF-8").replace("+", "%20")))
            }
        }
    }
}
