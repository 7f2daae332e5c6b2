/*
 * Turns a POST /message body into a phone notification. handle drains body chunks until
 * Content-Length bytes have arrived, decodes them as UTF-8, posts the notification and answers
 * with an empty text/plain response.
 */
package handler

import android.content.Context
import com.mob.lee.fastair.R
import com.mob.lee.fastair.service.NotificationHelper
import http.BytesRequest
import http.HttpRequest
import http.METHOD_POST
import http.RequestHandler
import java.io.ByteArrayOutputStream
import java.nio.channels.SocketChannel

/**
 * POST /message: the text of the body is shown on the phone as a notification.
 */
class MessageHandler(private val context: Context) : RequestHandler {
    override fun canHandle(request: HttpRequest): Boolean {
        return request.method == METHOD_POST && request.path == "/message"
    }

    override suspend fun handle(request: HttpRequest, socketChannel: SocketChannel): (SocketChannel) -> Unit {
        val text = ByteArrayOutputStream()
        // With no Content-Length or an unreadable one, length is 0, no chunk is read and the
        // notification text is empty.
        var length = request.headers["Content-Length"]?.toIntOrNull() ?: 0
        while (length > 0) {
            val buffer = request.body()!!.receive()
            length -= buffer.remaining()
            // Only the bytes between position and limit are copied; e.g. a 10-byte body arriving
            // as chunks of 6 and 4 bytes takes length from 10 to 4 to 0.
            text.write(buffer.array(), buffer.position(), buffer.remaining())
        }
        NotificationHelper.buildNotification(context, "local_host", 9529) {
            setContentTitle(context.getString(R.string.host_message))
            setContentText(text.toString("UTF-8"))
        }
        return BytesRequest({ ByteArray(0) }, "text/plain")
    }
}
