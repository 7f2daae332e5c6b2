/*
 * canHandle selects a handler; handle returns a writer that runs on the socket.
 */
package http

import java.nio.channels.SocketChannel

interface RequestHandler {
    fun canHandle(request: HttpRequest):Boolean
    suspend fun handle(request: HttpRequest, socketChannel: SocketChannel): (SocketChannel)->Unit
}
