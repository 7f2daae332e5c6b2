/*
 * Saves one file sent by a browser form as POST /upload. handle reads the part headers from the
 * first body chunk, takes the file name from Content-Disposition, works out how many body bytes
 * belong to the file and writes only those to a file from FileStore, fetching more chunks as
 * needed. It then has StorageDataSource scan the file and answers with the saved name.
 */
package handler

import android.content.Context
import app.repository.StorageDataSource
import app.storage.FileStore
import http.BytesRequest
import http.HttpParser
import http.HttpRequest
import http.METHOD_POST
import http.RequestHandler
import java.io.FileOutputStream
import java.nio.channels.SocketChannel

/**
 * POST /upload with one multipart file part saves that file into the download folder.
 */
class UploadHandler(private val context: Context) : RequestHandler {
    override fun canHandle(request: HttpRequest): Boolean {
        return request.method == METHOD_POST && request.path == "/upload"
    }

    override suspend fun handle(request: HttpRequest, socketChannel: SocketChannel): (SocketChannel) -> Unit {
        val body = request.body()!!
        var buffer = body.receive()
        val start = buffer.position()
        // The part's headers must come within the first chunk of the body.
        val (boundary, disposition) = HttpParser.parseMultipartHeaders(buffer)
            ?: return BytesRequest({ ByteArray(0) }, "text/plain")
        // A part without a filename parameter is saved under the name upload.
        val name = disposition.split(";").mapNotNull { HttpParser.parseHeader(it) }
            .firstOrNull { it.first == "filename" }?.second?.trim('"') ?: "upload"
        // The file's bytes end where the closing "\r\n<boundary>--\r\n" begins.
        var data = (request.headers["Content-Length"]?.toLongOrNull() ?: 0L) -
                (buffer.position() - start) - (boundary.length + 6)
        // Example: Content-Length 1000, with 120 bytes of part headers parsed and a 40-character
        // boundary, leaves 1000 - 120 - 46 = 834 file bytes.
        val file = FileStore.fileFor(context, name)
        FileOutputStream(file).channel.use {
            while (data > 0) {
                // count caps each write at the bytes still owed, so the closing boundary in the
                // last chunk is never written; e.g. data 100 with 150 bytes remaining writes 100
                // and the loop ends.
                val count = minOf(buffer.remaining().toLong(), data).toInt()
                // Lowering the limit hides the trailing bytes from write.
                buffer.limit(buffer.position() + count)
                while (buffer.hasRemaining()) {
                    it.write(buffer)
                }
                data -= count
                if (data > 0) {
                    buffer = body.receive()
                }
            }
        }
        // The scan runs after the channel is closed, so it sees the complete file.
        StorageDataSource().scanFile(context, file.path)
        return BytesRequest({ file.name.toByteArray() }, "text/plain")
    }
}
