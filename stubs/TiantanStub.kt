// Stand-in, not part of the app: replacement server for 天坦社区 (TiantanPlugin, https://bbs.tatans.cn), held in memory.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler

class TiantanStub : HttpHandler {
    override fun handle(ex: HttpExchange) {
        Exchange(ex).send(404, "not found")
    }
}
