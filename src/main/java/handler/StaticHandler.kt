package handler

import http.BytesRequest
import http.HttpRequest
import http.METHOD_GET
import http.RequestHandler
import java.nio.channels.SocketChannel

/**
 * The bytes of a file of the page, read from the class path, or null when there is none.
 */
internal fun webResource(name: String): ByteArray? =
    StaticHandler::class.java.classLoader?.getResourceAsStream(name)?.use { it.readBytes() }

/**
 * Serves the page's script and style, /web/<name>, from the class path.
 */
class StaticHandler : RequestHandler {
    override fun canHandle(request: HttpRequest): Boolean {
        return request.method == METHOD_GET && request.path.startsWith("/web/") && webResource(request.path.substring(1)) != null
    }

    override suspend fun handle(request: HttpRequest, socketChannel: SocketChannel): (SocketChannel) -> Unit {
        val mime = if (request.path.endsWith(".css")) "text/css" else "application/javascript"
        return BytesRequest({ webResource(request.path.substring(1))!! }, mime)
    }
}
