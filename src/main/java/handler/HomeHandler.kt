/*
 * Answers GET / with web/index.html read from the class path. The page is read only when the
 * response runs, and a missing page throws there.
 */
package handler

import android.content.Context
import http.BytesRequest
import http.HttpRequest
import http.METHOD_GET
import http.RequestHandler
import java.nio.channels.SocketChannel

/**
 * GET / gives the page.
 */
class HomeHandler(context: Context) : RequestHandler {
    override fun canHandle(request: HttpRequest): Boolean {
        return request.method == METHOD_GET && request.path == "/"
    }

    override suspend fun handle(request: HttpRequest, socketChannel: SocketChannel): (SocketChannel) -> Unit {
        return BytesRequest({ webResource("web/index.html")!! }, "text/html; charset=utf-8")
    }
}
