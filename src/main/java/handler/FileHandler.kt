/*
 * Answers GET /files with a JSON array of the files in one storage category. handle picks the
 * category from the request, lets StorageDataSource fetch that category's records and turns each
 * into an object with name, path, size and date; the JSON text is built before the response is
 * returned, so the response only encodes it.
 */
package handler

import android.content.Context
import app.repository.StorageDataSource
import http.BytesRequest
import http.HttpRequest
import http.METHOD_GET
import http.RequestHandler
import java.nio.channels.SocketChannel
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONObject

/**
 * GET /files?category=<index into StorageDataSource.categories()> lists that category's files as
 * JSON: name, path, size and date of each.
 */
class FileHandler(private val scope: CoroutineScope, private val context: Context) : RequestHandler {
    private val dataSource = StorageDataSource()

    override fun canHandle(request: HttpRequest): Boolean {
        return request.method == METHOD_GET && request.path == "/files"
    }

    override suspend fun handle(request: HttpRequest, socketChannel: SocketChannel): (SocketChannel) -> Unit {
        // A missing, non-numeric or out-of-range category falls back to 0; for example
        // category=abc, or a value equal to the number of categories, both list category 0.
        val position = request.params["category"]?.toIntOrNull()
            ?.takeIf { it in StorageDataSource.categories().indices } ?: 0
        val files = JSONArray()
        for (record in dataSource.fetch(context, scope, position)) {
            files.put(JSONObject()
                .put("name", record.fileName)
                .put("path", record.path)
                .put("size", record.size)
                .put("date", record.date))
        }
        return BytesRequest({ files.toString().toByteArray() }, "application/json")
    }
}
