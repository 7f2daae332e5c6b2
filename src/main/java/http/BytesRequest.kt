/*
 * Sends the byte array produced by an action as the response body, setting Content-Length to its
 * byte count before writing it unchanged.
 */
package http

import java.nio.ByteBuffer
import java.nio.channels.SocketChannel

class BytesRequest(action: () -> ByteArray, mime:String) : ResponseBase<ByteArray>(action, mime = mime) {

    override fun writeHeaders(source: ByteArray) {
        headers()["Content-Length"] = source.size.toString()
    }

    override fun writeBody(channel: SocketChannel, source: ByteArray) {
        writeBuffer(channel, ByteBuffer.wrap(source))
    }
}
