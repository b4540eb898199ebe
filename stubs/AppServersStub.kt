// Stand-in, not part of the app: replacement server for the app's own servers (config, updates, policy, risk, uploads, site), held in memory.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler

class AppServersStub : HttpHandler {
    companion object {
        val HOSTS = listOf("app-config.example", "updates.example", "policy.example", "riskbackend.example",
            "files.example", "uploads.example", "app-site.example")
    }

    override fun handle(ex: HttpExchange) {
        Exchange(ex).send(404, "not found")
    }
}
