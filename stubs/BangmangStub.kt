// Stand-in, not part of the app: replacement server for 帮盲社区 (BangmangPlugin, http://bbs.abm365.cn/api), held in memory.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler

class BangmangStub : HttpHandler {
    override fun handle(ex: HttpExchange) {
        Exchange(ex).send(404, "not found")
    }
}
