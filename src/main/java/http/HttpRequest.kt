package http

import java.nio.ByteBuffer
import kotlinx.coroutines.channels.Channel

/**
 * method is one of the METHOD_ constants. The body arrives in chunks through the pending channel.
 */
data class HttpRequest(
    val method: Int,
    val path: String,
    val params: Map<String, String>,
    val headers: Map<String, String>
) {
    private var pending: Channel<ByteBuffer>? = null

    fun setPending(channel: Channel<ByteBuffer>) {
        pending = channel
    }

    fun appendBody(buffer: ByteBuffer) {
        pending?.trySend(buffer)
    }

    fun body(): Channel<ByteBuffer>? = pending
}
