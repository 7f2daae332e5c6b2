/*
 * Serves a file from the phone's storage for GET /download. The handler only picks the file, from
 * the URL-decoded path parameter; FileResponse, run later on the socket, sets Content-Length from
 * the file size and a Content-Disposition carrying its name, then copies the file to the socket
 * chunk by chunk.
 */
package handler

import android.content.Context
import android.net.Uri
import http.HttpRequest
import http.METHOD_GET
import http.RequestHandler
import http.ResponseBase
import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.channels.SocketChannel

/**
 * GET /download?path=<absolute path of a file, URL-encoded> sends that file.
 */
class DownloadHandler(context: Context) : RequestHandler {
    override fun canHandle(request: HttpRequest): Boolean {
        return request.method == METHOD_GET && request.path == "/download"
    }

    override suspend fun handle(request: HttpRequest, socketChannel: SocketChannel): (SocketChannel) -> Unit {
        // A missing path parameter becomes an empty path. The File is built only when the response
        // runs, not while handling.
        return FileResponse({ File(Uri.decode(request.params["path"] ?: "")) })
    }
}

private class FileResponse(action: () -> File) : ResponseBase<File>(action, "application/octet-stream") {
    override fun writeHeaders(source: File) {
        headers()["Content-Length"] = source.length().toString()
        headers()["Content-Disposition"] = "attachment; filename=\"${source.name}\""
    }

    override fun writeBody(channel: SocketChannel, source: File) {
        FileInputStream(source).channel.use {
            val buffer = ByteBuffer.allocate(64 * 1024)
            // Each pass reads up to 64 KiB, flips the buffer so writeBuffer sends just what was
            // read, then clears it for the next read.
            while (it.read(buffer) > 0) {
                buffer.flip()
                writeBuffer(channel, buffer)
                buffer.clear()
            }
        }
    }
}
