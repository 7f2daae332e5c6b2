/*
 * Maps a request-line method token to an integer code, ignoring case and surrounding whitespace;
 * any unknown method yields -1.
 */
package http

const val METHOD_NOT_FOUND = -1
const val METHOD_GET = 1
const val METHOD_POST = 2
const val METHOD_PUT = 3

fun parseMethod(method: String): Int {
    return when (method.trim().lowercase()) {
        "get" -> METHOD_GET
        "post" -> METHOD_POST
        "put" -> METHOD_PUT
        else -> METHOD_NOT_FOUND
    }
}
