/*
 * Checks HttpParser on hand-built buffers: the request line with its method, percent-decoded path
 * and query parameters, the header lines, and multipart part headers read from the buffer's
 * current position.
 */
package web

import http.HttpParser
import http.METHOD_GET
import http.METHOD_NOT_FOUND
import http.METHOD_POST
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HttpParserTest {
    private fun buffer(text: String) = ByteBuffer.wrap(text.toByteArray())

    @Test
    fun requestLineHeadersParamsAndMultipart() {
        // The "broken" line has no colon and is dropped from the headers. The body "abc" follows
        // the blank line.
        val post = buffer("POST /a%20b?x=1&y=2=3 HTTP/1.1\r\nHost: h:80\r\nbroken\r\nContent-Length: 3\r\n\r\nabc")
        val request = HttpParser.parseRequest(post)!!
        assertEquals(METHOD_POST, request.method)
        assertEquals("/a b", request.path)
        // Each parameter splits at its first '=', so "y=2=3" gives "2=3".
        assertEquals(mapOf("x" to "1", "y" to "2=3"), request.params)
        assertEquals("/a b", HttpParser.parseRequest(buffer("GET /a%20b HTTP/1.1\r\n\r\n"))!!.path)
        assertEquals(mapOf("Host" to "h:80", "Content-Length" to "3"), request.headers)
        // Parsing leaves the buffer positioned at the start of the body.
        assertEquals("abc", String(post.array(), post.position(), post.remaining()))
        // Methods match regardless of case, and an unknown method maps to METHOD_NOT_FOUND. A
        // request line with too few parts, or a head with no blank line, gives null.
        assertEquals(METHOD_GET, HttpParser.parseRequest(buffer("get /?q HTTP/1.0\r\n\r\n"))!!.method)
        assertEquals(METHOD_NOT_FOUND, HttpParser.parseRequest(buffer("DELETE / HTTP/1.1\r\n\r\n"))!!.method)
        assertNull(HttpParser.parseRequest(buffer("GET\r\n\r\n")))
        assertNull(HttpParser.parseRequest(buffer("GET / HTTP/1.1")))

        val part = buffer("skip--B\r\nContent-Disposition: form-data; filename=\"f\"\r\n\r\nDATA")
        part.position(4)
        // Reading starts at position 4, past "skip". With no Content-Type the third value is
        // text/plain, and the buffer is left at the four data bytes.
        assertEquals(Triple("--B", "form-data; filename=\"f\"", "text/plain"), HttpParser.parseMultipartHeaders(part))
        assertEquals(4, part.remaining())
        // Part headers without a Content-Disposition line are refused.
        assertNull(HttpParser.parseMultipartHeaders(buffer("--B\r\nContent-Type: a/b\r\n\r\n")))
    }
}
