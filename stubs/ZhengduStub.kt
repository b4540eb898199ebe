// Stand-in, not part of the app: replacement server for 争渡论坛 (ZhengduPlugin, https://www.zd.hk/), held in memory.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler

class ZhengduStub : HttpHandler {
    override fun handle(ex: HttpExchange) {
        Exchange(ex).send(404, "not found")
    }
}
