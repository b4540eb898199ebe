// Stand-in harness, not part of the app: one in-JVM HTTP server on 127.0.0.1:80 and one HTTPS server on
// 127.0.0.1:443 that answer, by the Host header, for the forums and the app's own servers that can't be had
// here. stubs/hosts (-Djdk.net.hosts.file) maps their names to this machine; the key is target/stubs.p12,
// made by build/android.sh, and trusted through -Djavax.net.ssl.trustStore (see pom.xml).
package stubs

import com.google.gson.GsonBuilder
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object StubServers {
    lateinit var aimang: AimangStub
    lateinit var bangmang: BangmangStub
    lateinit var tiantan: TiantanStub
    lateinit var zhengdu: ZhengduStub
    lateinit var app: AppServersStub

    /** Starts the servers once a JVM and seeds every replacement anew. */
    @Synchronized
    fun start() {
        aimang = AimangStub(); bangmang = BangmangStub(); tiantan = TiantanStub(); zhengdu = ZhengduStub()
        app = AppServersStub()
        val map = routes()
        map.clear()
        map["www.aimang.net"] = aimang
        map["bbs.abm365.cn"] = bangmang
        map["bbs.tatans.cn"] = tiantan
        map["www.zd.hk"] = zhengdu
        for (host in AppServersStub.HOSTS) map[host] = app
    }

    /** Host to handler; kept in the system properties so that every class loader (Robolectric's too) shares one server. */
    @Suppress("UNCHECKED_CAST")
    private fun routes(): MutableMap<String, HttpHandler> = synchronized(System.getProperties()) {
        // The map is found here on every later call, so the ports are bound only once per JVM,
        // while start() clears and refills the routes.
        System.getProperties()["stubs.routes"] as MutableMap<String, HttpHandler>? ?: run {
            val map = ConcurrentHashMap<String, HttpHandler>()
            val dispatch = HttpHandler { ex ->
                val host = (ex.requestHeaders.getFirst("Host") ?: "").substringBefore(':')
                val handler = map[host]
                try {
                    // An unknown Host gives 404, and an exception gives 500 where headers can
                    // still be sent. The finally always closes the exchange.
                    if (handler == null) Exchange(ex).send(404, "no such host") else handler.handle(ex)
                } catch (e: Exception) {
                    e.printStackTrace()
                    runCatching { Exchange(ex).send(500, e.toString()) }
                } finally { ex.close() }
            }
            val http = HttpServer.create(InetSocketAddress("127.0.0.1", 80), 50)
            http.createContext("/", dispatch); http.executor = Executors.newCachedThreadPool(); http.start()
            val https = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 50)
            https.httpsConfigurator = HttpsConfigurator(sslContext())
            https.createContext("/", dispatch); https.executor = Executors.newCachedThreadPool(); https.start()
            System.getProperties()["stubs.routes"] = map
            map
        }
    }

    private fun sslContext(): SSLContext {
        val file = File(System.getProperty("javax.net.ssl.trustStore") ?: "target/stubs.p12")
        val password = (System.getProperty("javax.net.ssl.trustStorePassword") ?: "changeit").toCharArray()
        val ks = KeyStore.getInstance("PKCS12").apply { FileInputStream(file).use { load(it, password) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, password) }
        return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
    }
}

/** One request, read once: path, query and form parameters, multipart parts, headers, cookies; and its answer. */
class Exchange(val ex: HttpExchange) {
    val method: String = ex.requestMethod
    val path: String = ex.requestURI.rawPath
    val body: ByteArray by lazy { ex.requestBody.readBytes() }
    val bodyText: String get() = String(body, Charsets.UTF_8)
    val query: Map<String, String> = parseForm(ex.requestURI.rawQuery)
    private val contentType = ex.requestHeaders.getFirst("Content-Type") ?: ""

    /** Form fields of a url-encoded body. */
    val form: Map<String, String> by lazy {
        // A body that is not url-encoded falls back to the multipart parts that have no filename,
        // read as UTF-8.
        if (contentType.startsWith("application/x-www-form-urlencoded")) parseForm(bodyText) else multipart.filterValues { it.filename == null }.mapValues { String(it.value.data, Charsets.UTF_8) }
    }

    /** Query and form fields together, the form's winning. */
    val params: Map<String, String> get() = query + form

    class Part(val filename: String?, val contentType: String?, val data: ByteArray)

    val multipart: Map<String, Part> by lazy {
        val boundary = contentType.substringAfter("boundary=", "").trim('"')
        if (boundary.isEmpty()) return@lazy emptyMap<String, Part>()
        /**
         * ISO-8859-1 maps each byte to one char and back, so binary file data survives the string
         * split.
         */
        val raw = String(body, Charsets.ISO_8859_1)
        raw.split("--$boundary").mapNotNull { chunk ->
            val headerEnd = chunk.indexOf("\r\n\r\n")
            if (headerEnd < 0) return@mapNotNull null
            val headers = chunk.substring(0, headerEnd)
            val name = Regex("name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1) ?: return@mapNotNull null
            val filename = Regex("filename=\"([^\"]*)\"").find(headers)?.groupValues?.get(1)?.let { String(it.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8) }
            val type = Regex("Content-Type: *([^\r\n]+)", RegexOption.IGNORE_CASE).find(headers)?.groupValues?.get(1)
            val data = chunk.substring(headerEnd + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
            name to Part(filename, type, data)
        }.toMap()
    }

    fun header(name: String): String? = ex.requestHeaders.getFirst(name)

    val cookies: Map<String, String> by lazy {
        (ex.requestHeaders["Cookie"] ?: emptyList()).flatMap { it.split(';') }
            .mapNotNull { c -> c.trim().split('=', limit = 2).takeIf { it.size == 2 }?.let { it[0] to it[1] } }.toMap()
    }

    fun setCookie(name: String, value: String) = ex.responseHeaders.add("Set-Cookie", "$name=$value; path=/")

    fun send(status: Int, text: String, type: String = "text/plain; charset=utf-8") = send(status, text.toByteArray(Charsets.UTF_8), type)

    fun send(status: Int, data: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        val body = if (method == "HEAD") ByteArray(0) else data
        // With the JDK server, -1 as the length means no body follows, which is used for HEAD and
        // for empty answers.
        ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.use { it.write(body) }
    }

    fun json(value: Any?, status: Int = 200) = send(status, Json.write(value), "application/json; charset=utf-8")
    fun html(text: String, status: Int = 200) = send(status, text, "text/html; charset=utf-8")

    companion object {
        fun parseForm(raw: String?): Map<String, String> =
            (raw ?: "").split('&').filter { it.isNotEmpty() }.associate {
                val kv = it.split('=', limit = 2)
                URLDecoder.decode(kv[0], "UTF-8") to URLDecoder.decode(kv.getOrElse(1) { "" }, "UTF-8")
            }
    }
}

/** JSON of the answers and of the JSON bodies the plugins send. */
object Json {
    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    fun write(v: Any?): String = gson.toJson(v)
    @Suppress("UNCHECKED_CAST")
    fun read(text: String): Map<String, Any?> = gson.fromJson(text, Map::class.java) as Map<String, Any?>? ?: emptyMap()
}
