// Stand-in, not part of the app: replacement server for 爱盲论坛 (AimangPlugin, http://www.aimang.net/), held in memory.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler

class AimangStub : HttpHandler {
    override fun handle(ex: HttpExchange) {
        Exchange(ex).send(404, "not found")
    }
}
