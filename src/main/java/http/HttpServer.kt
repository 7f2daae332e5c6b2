/*
 * Accepts HTTP connections and routes each one to a registered handler. The first chunk read on a
 * socket is parsed into a request whose body flows through a ten-buffer coroutine channel. That
 * channel is recorded per socket, so later chunks are pushed into it rather than parsed. Handlers
 * run on the Default dispatcher; afterwards the entry is removed, the body channel is closed and
 * the socket is closed a second later.
 */
package http

import android.util.Log
import server.BaseServer
import java.nio.ByteBuffer
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class HttpServer(scope: CoroutineScope) : BaseServer(scope, ServerSocketChannel.open()) {
    private val handlers = mutableListOf<RequestHandler>()
    private val pendingBuffers = ConcurrentHashMap<SocketChannel, Channel<ByteBuffer>>()

    fun addHandler(handler: RequestHandler){
        // Inserting at the front means the most recently added handler is asked first.
        handlers.add(0, handler)
    }


    override fun onReceive(channel: SocketChannel, buffer: ByteBuffer) {
        var request: HttpRequest? = null
        var remainingBuffer: ByteBuffer?  = null
        val pendingChannel = pendingBuffers[channel]
        if (pendingChannel == null) {
            // A first chunk without a parsable request line and head closes the connection.
            request = parseRequest(Channel(10), buffer)
            if (request == null) {
                channel.close()
                return
            }
            // Registered at once, so bytes that arrive before a handler runs are body data too.
            pendingBuffers[channel] = request.body()!!
        } else {
            remainingBuffer = buffer
        }
        dispatch(channel, request, remainingBuffer)


    }

    private fun dispatch(channel: SocketChannel, request: HttpRequest? = null, buffer: ByteBuffer? = null) {
        val pendingChannel = pendingBuffers[channel]
        if (request == null && pendingChannel != null) {
            drainBuffer(channel, pendingChannel, buffer)
            return
        }
        scope.launch(Dispatchers.Default) {
            request?.let { dispatchFirstRequest(channel, it) }
        }
    }

    /**
     * Sends on the caller's thread, blocking while the ten-buffer capacity is full, and retries
     * any failed send not caused by closing.
     */
    private tailrec fun drainBuffer(channel: SocketChannel, pendingChannel: Channel<ByteBuffer>, buffer: ByteBuffer?) {
        buffer ?: return
        // A body channel that the finished handler closed takes nothing more: the bytes are dropped.
        if (pendingChannel.trySendBlocking(buffer).let { it.isSuccess || it.isClosed }) return
        drainBuffer(channel, pendingChannel, buffer)
    }

 private suspend fun dispatchFirstRequest(channel: SocketChannel, request: HttpRequest) {
     val handler = handlers.firstOrNull { it.canHandle(request) }
     if (handler == null){
         pendingBuffers.remove(channel)
         channel.close()
         return
     }
     Log.d("Http", "Choose handler $handler to handle $request")
     pendingBuffers[channel] = request.body()!!
     // handle suspends to prepare the response and returns a writer, which then runs on the
     // socket; the writer's exceptions are logged, not rethrown.
     val handle = handler.handle(request, channel)
     try {
         try {
             handle(channel)
             Log.d("Http", "---------------Handler Success------------------")
         } catch (e: Exception) {
             e.printStackTrace()
             Log.e("Http", "----------------------------------------", e)
         }
     } finally {
         pendingBuffers.remove(channel)
         request.body()?.close()
         delay(1000)
         channel.close()
     }
 }
    private fun parseRequest(pendingChannel: Channel<ByteBuffer>, buffer: ByteBuffer): HttpRequest? {
        val result = HttpParser.parseRequest(buffer) ?: return null
        result.setPending(pendingChannel)
        if (buffer.hasRemaining()) {
            // Bytes left after the head are the start of the body.
            result.appendBody(buffer)
        }
        Log.d("Http", "Accept request $result")
        return result
    }
}
