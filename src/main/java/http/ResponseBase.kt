package http

import java.nio.ByteBuffer
import java.nio.channels.SocketChannel

/**
 * Runs action, then writes the status line, the headers and the body that subclasses make of its
 * result.
 */
abstract class ResponseBase<T>(private val action: () -> T, private val mime: String) : (SocketChannel) -> Unit {
    private val headers = LinkedHashMap<String, String>()

    fun headers(): MutableMap<String, String> = headers

    abstract fun writeHeaders(source: T)

    abstract fun writeBody(channel: SocketChannel, source: T)

    override fun invoke(channel: SocketChannel) {
        val source = action()
        headers["Content-Type"] = mime
        // The server closes every connection once its response is written.
        headers["Connection"] = "close"
        writeHeaders(source)
        val head = StringBuilder("HTTP/1.1 200 OK\r\n")
        headers.forEach { head.append(it.key).append(": ").append(it.value).append("\r\n") }
        head.append("\r\n")
        writeBuffer(channel, ByteBuffer.wrap(head.toString().toByteArray()))
        writeBody(channel, source)
    }

    /**
     * The channel is non-blocking, so the buffer is written until nothing remains.
     */
    fun writeBuffer(channel: SocketChannel, buffer: ByteBuffer) {
        while (buffer.hasRemaining()) {
            channel.write(buffer)
        }
    }
}
