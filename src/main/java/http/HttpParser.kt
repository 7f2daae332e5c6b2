/*
 * Parses HTTP request heads directly from a ByteBuffer. CRLF-terminated lines are located by
 * index, the lines up to the blank line form the head, and the request line and headers become an
 * HttpRequest. Reading advances the buffer's position past the consumed head, so whatever remains
 * is the start of the body. Text decoding reads the backing array, so only array-backed buffers
 * work. Query strings and header lines share one key/separator/value splitter.
 */
package http

import android.net.Uri
import android.util.Log
import java.nio.ByteBuffer

class HttpParser {
    companion object {
        fun parseRequest(buffer: ByteBuffer): HttpRequest? {
            // Consumes the request line with its CRLF; null means no complete line exists yet, and
            // the position is then left unchanged.
            val (requestLine) = readLine(buffer)
            if (requestLine == null) {
                return null
            }
            val parsedLine = parseRequestLine(requestLine) ?: return null
            val headerString = readHeaderString(buffer) ?: return null
            // Each line splits at its first colon, so "Host: a:80" gives ("Host", "a:80"). Blank
            // lines and lines without a colon give null and are skipped, and a repeated name keeps
            // its last value.
            val headers = headerString.lines().map { parseHeader(it, ":") }.run {
                val headMap = HashMap<String, String>()
                forEach { it?.also {
                    headMap[it.first] = it.second
                } }
                headMap
            }
            // An unknown method is passed on as METHOD_NOT_FOUND rather than rejected; a URL
            // without parameters gets an empty map.
            return HttpRequest(parsedLine.first,
                    parsedLine.second.first,
                    parsedLine.second.second ?: emptyMap(),
                    headers)
        }

        /**
         * 解析出header  默认使用 = 进行分割
         * @return HeaderKey HeaderValue
         */
        fun parseHeader(value: String, sep: String = "="): Pair<String, String>? {
            // sep is used as a regular expression, and the limit of 2 keeps later separators in
            // the value: "a=b=c" yields ("a", "b=c").
            val header = Regex(sep).split(value, 2)
            if (header.size == 2) {
                return Pair(header[0].trim(), header[1].trim())
            }
            return null
        }

        /**
         * boundary Disposition type
         */
        fun parseMultipartHeaders(buffer: ByteBuffer): Triple<String, String, String>? {
            val headerStr = readHeaderString(buffer) ?: return null
            val headers = headerStr.lines()
            // Takes the text after the header name and one more character, expected to be the
            // colon, so "Content-Disposition: form-data" yields "form-data".
            val disposition = headers.firstOrNull { it.contains("Content-Disposition") }?.substring(
                "Content-Disposition".length + 1)?.trim()
            val type = headers.firstOrNull { it.contains("Content-Type") }
                    ?.substring("Content-Type".length + 1)?.trim()
            disposition ?: return null
            // The first head line is returned as is. A part without Content-Disposition yields
            // null, and a missing Content-Type defaults to text/plain.
            return Triple(headers[0], disposition, type ?: "text/plain")
        }

        /**
         * 解析出来三元素
         * method  uri  HTTP
         * uri Pair ParamsMap
         */
        fun parseRequestLine(line: String): Triple<Int, Pair<String, Map<String, String>?>, String>? {
            // The CRLF left on the line counts as whitespace, so "GET /a HTTP/1.1\r\n" splits into
            // four tokens with an empty last one; the version is the third token.
            val requestLineArray = line.split(Regex("\\s+"))
            if (requestLineArray.size < 3) return null
            val method = parseMethod(requestLineArray[0])
            val url = parseUrl(requestLineArray[1])
            val version = requestLineArray[2]
            return Triple(method, url, version)
        }

        /**
         * 解析出来Url和参数 Map
         */
        fun parseUrl(url: String): Pair<String, Map<String, String>?> {
            // Only a URL with exactly one "?" is treated as having a query; with none or several,
            // the whole decoded URL is returned with null parameters.
            val urlWithParams = url.split("?")
            if (urlWithParams.size != 2) {
                return Pair(Uri.decode(url), null)
            }
            urlWithParams[1].split("&").run {
                // Only the path is percent-decoded, while parameters stay as sent. "/a?x=1" yields
                // ("/a", {x=1}), and a lone parameter without "=" gives a null map.
                return if (size == 1) {
                    Pair(Uri.decode(urlWithParams[0]), parseHeader(this[0])?.run {
                        mapOf(this)
                    })
                } else {
                    // Pairs without "=" are skipped and a repeated name keeps its last value, so
                    // "/a?x=1&x=2&y" yields ("/a", {x=2}).
                    Pair(Uri.decode(urlWithParams[0]), run {
                        val params = HashMap<String, String>()
                        this.forEach {
                            parseHeader(it)?.also {header->
                                params[header.first] = header.second
                            }
                        }
                        params
                    })
                }
            }
        }

        /**
         *返回Request Line + Header 区域 被截取后的 前面信息 position limit 已经进行设置
         */
        fun readHeaderArea(buffer: ByteBuffer): ByteBuffer {
            // Reads lines from the current position until one is exactly CR LF or no complete line
            // remains. The input's position ends just past the last line read, so the blank line
            // is consumed too.
            val origin = buffer.position()
            var end = origin
            var hasEmptyLine = false  //判断Header 中是否遇到空行, 为了区分数据中存在的空行

            while (!hasEmptyLine) {
                val (line,limit) = findLineEnd(buffer)
                // 找不到完整的一行时结束
                if (line == null) {
                    hasEmptyLine = true
                }
                line?.also {
                    Log.e("Tag", "==========" + bufferToString(it) + "====" + it.limit())
                    // Only a two-byte line can be the blank line; the relative gets advance the
                    // duplicate line buffer, not the input.
                    if (it.remaining() == 2) {
                      hasEmptyLine = it.get().toInt() == 13 && it.get().toInt() == 10
                    }
                }
                // For a missing line, findLineEnd returns the current position, so end stays after
                // the last complete line.
                end = limit
            }
            // The duplicate shares content with the input but has its own position and limit,
            // spanning from the starting position through the blank line.
            val result = buffer.duplicate()
            result.position(origin)
            result.limit(end)
            return result
        }

        fun readHeaderString(buffer: ByteBuffer): String? {
            val headerArea = readHeaderArea(buffer)
            if (!headerArea.hasRemaining()) {
                return null
            }
            return bufferToString(headerArea)
        }

        /**
         * 找一行
         *返回一行的  ByteBuffer
         *          end
         */
        fun findLineEnd(
            buffer: ByteBuffer,
            start: Int = buffer.position(),
            updatePosition: Boolean = true
        ): Pair<ByteBuffer?, Int> {
            // Returns the line as a duplicate framed with its CRLF, plus the index just past the
            // LF; with no complete line, it returns null and the start index.
            val totalLimit = buffer.limit()
            if (start >= totalLimit) {
                return Pair(null, start)
            }
            if (!updatePosition) {
                buffer.mark()
            }
            buffer.position(start)
            var line: ByteBuffer? = null
            var hasCR = false
            // Absolute gets scan without moving the buffer. A CR followed at once by LF ends the
            // line, and any other byte clears the pending CR, so a bare CR or LF does not end it.
            for (i in start until totalLimit) {
                val bt = buffer.get(i)
                if (bt.toInt() == 13) {
                    hasCR = true
                    continue
                }
                if (bt.toInt() == 10 && hasCR) {
                    val end = if (i != buffer.limit()) i + 1 else i
                    line = buffer.duplicate()
                    line.limit(end)
                    line.position(start)
                    // With updatePosition the buffer moves past the line; otherwise it returns to
                    // the mark set on entry.
                    if (updatePosition) {
                        buffer.position(end)
                    } else {
                        buffer.reset()
                    }
                    return Pair(line, end)
                }
                hasCR = false
            }
            return Pair(line, start)
        }

        fun readLine(
            buffer: ByteBuffer,
            start: Int = buffer.position(),
            updatePosition: Boolean = true
        ): Pair<String?, Int> {
            val (line,limit) = findLineEnd(buffer, start, updatePosition)
            line?.also {
                return Pair(bufferToString(it), limit)
            }
            return Pair(null, limit)
        }

        /**
         * Decodes the bytes between position and limit as UTF-8 from the backing array, leaving
         * the position unchanged.
         */
        private fun bufferToString(buffer: ByteBuffer): String {
            val array = buffer.array()
            return String(array, buffer.position(), buffer.limit() - buffer.position(), Charsets.UTF_8)
        }
    }
}
