/*
 * Runs HostService's HTTP server on a fixed local port and talks to it over raw sockets. The
 * helpers write a request on a new connection and read until the server closes it, then split the
 * answer into head and body. Most tests start the service through withServer, which destroys it
 * even when the test fails. The host-screen test instead binds the screen to the service and
 * checks that the screen's button starts and stops the server.
 */
package web

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import app.storage.FileStore
import binder.ServiceBinder
import com.mob.lee.fastair.R
import com.mob.lee.fastair.service.HostService
import home.Screen
import java.io.File
import java.net.ConnectException
import java.net.InetAddress
import java.net.Socket
import kotlin.concurrent.thread
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowWifiInfo

@RunWith(RobolectricTestRunner::class)
class WebServerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val port = 9537

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Sends raw bytes on a fresh connection; returns the head and the body of the answer. */
    private fun http(request: ByteArray, host: String = "127.0.0.1", port: Int = this.port): Pair<String, ByteArray> {
        Socket(host, port).use {
            // A 5 s read timeout makes a server that never closes the connection fail the test
            // instead of hanging it.
            it.soTimeout = 5000
            it.getOutputStream().write(request)
            // readBytes reads to the end of the stream, so the answer is complete only once the
            // server closes the connection.
            val bytes = it.getInputStream().readBytes()
            // ISO-8859-1 maps each byte to one char, so a char index in text is also a byte index
            // in bytes.
            val text = String(bytes, Charsets.ISO_8859_1)
            val end = text.indexOf("\r\n\r\n")
            if (end < 0) return Pair(text, ByteArray(0))
            // The head ends before the first blank line, and the body is everything after its four
            // bytes.
            return Pair(text.substring(0, end), bytes.copyOfRange(end + 4, bytes.size))
        }
    }

    private fun get(path: String) = http("GET $path HTTP/1.1\r\nHost: phone\r\n\r\n".toByteArray())

    private fun post(path: String, type: String, body: ByteArray) = http(
        "POST $path HTTP/1.1\r\nContent-Type: $type\r\nContent-Length: ${body.size}\r\n\r\n".toByteArray() + body)

    private fun withServer(block: (ServiceController<HostService>) -> Unit) {
        val intent = Intent(app, HostService::class.java).putExtra("port", port)
        // The port extra chooses where the server listens.
        val controller = Robolectric.buildService(HostService::class.java, intent).create().startCommand(0, 1)
        try { block(controller) } finally { controller.destroy() }
    }

    @Test
    fun hostFragmentStartsAndStopsTheServer() {
        // A connected Wi-Fi network with the loopback address lets the host screen show an address
        // that this test can reach.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true))
        val wifiInfo = ShadowWifiInfo.newInstance()
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("127.0.0.1"))
        shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(wifiInfo)
        val controller = Robolectric.buildService(HostService::class.java).create()
        val service = controller.get()
        // Every binding to HostService gets this binder, so the screen and the test share one
        // service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, HostService::class.java), ServiceBinder(service))
        val activity = Screen.start()
        activity.navController.navigate(R.id.hostFragment)
        idle()
        val address = activity.findViewById<TextView>(R.id.tv_host_address).text.toString()
        // The shown address uses the Wi-Fi address set above and port 9527, not this class's port.
        assertEquals("http://127.0.0.1:9527", address)
        activity.findViewById<Button>(R.id.btn_host_action).performClick()
        try {
            // The button only requests a service start. Delivering that intent to the controller
            // is what runs the start.
            controller.withIntent(shadowOf(app).nextStartedService).startCommand(0, 1)
            idle()
            val state = activity.findViewById<TextView>(R.id.tv_host_state)
            assertEquals(app.getString(R.string.server_runing), state.text.toString())
            val title = shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE)
            assertEquals(app.getString(R.string.server_runing), title)
            val url = address.removePrefix("http://").split(":")
            // The request goes to the host and port parsed from the shown address.
            assertTrue(http("GET / HTTP/1.1\r\n\r\n".toByteArray(), url[0], url[1].toInt()).first.startsWith("HTTP/1.1 200"))
            activity.findViewById<Button>(R.id.btn_host_action).performClick()
            idle()
            assertEquals(app.getString(R.string.host_stopped), state.text.toString())
            // After the second click nothing listens on that port any more, so the connection is
            // refused.
            assertTrue(runCatching { Socket("127.0.0.1", 9527).close() }.exceptionOrNull() is ConnectException)
        } finally {
            controller.destroy()
        }
    }

    @Test
    fun pageScriptAndFilesWithDownloadLinks() = withServer {
        val (head, page) = get("/")
        assertTrue(head.contains("text/html"))
        // The page refers to its script through a src attribute, and the first match is fetched
        // next.
        val script = Regex("src=\"([^\"]+)\"").find(String(page))!!.groupValues[1]
        val (scriptHead, js) = get(script)
        assertTrue(scriptHead.contains("javascript") && String(js).contains("/files?category="))
        // Registers the test media provider and clears its entries, so the list holds only the
        // file added next.
        ShadowContentResolver.registerProviderInternal("media", Screen.Media())
        Screen.media.clear()
        val file = Screen.file("images", "a b.jpg", 2, 1)
        val json = String(get("/files?category=0").second)
        // The JSON must list the file by its name with the space kept, and the script must build
        // download links by encoding the file path.
        assertTrue(json, json.contains("\"name\":\"a b.jpg\"") && String(js).contains("'/download?path=' + encodeURIComponent(file.path)"))
        // The path is URI-encoded because it contains a space. The download answers with a
        // one-byte body.
        assertEquals(1, get("/download?path=" + Uri.encode(file.path)).second.size)
    }

    @Test
    fun downloadUploadAndMessage() = withServer {
        val bytes = ByteArray(200_000) { (it * 31 % 251).toByte() }
        val file = File(app.filesDir, "data.bin").apply { writeBytes(bytes) }
        val (head, body) = get("/download?path=" + file.path)
        // The download announces the exact length and sends the file unchanged.
        assertTrue(head.contains("Content-Length: 200000"))
        assertArrayEquals(bytes, body)

        val part = "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"up.bin\"\r\n" +
                "Content-Type: application/octet-stream\r\n\r\n"
        // The part ends at the CRLF before the closing boundary, so the stored file must equal the
        // bytes exactly, without that CRLF.
        post("/upload", "multipart/form-data; boundary=XyZ", part.toByteArray() + bytes + "\r\n--XyZ--\r\n".toByteArray())
        assertArrayEquals(bytes, FileStore.fileFor(app, "up.bin").readBytes())

        post("/message", "text/plain", "hello phone".toByteArray())
        val manager = app.getSystemService(NotificationManager::class.java)
        // A posted message becomes a notification whose text is the request body.
        val texts = shadowOf(manager).allNotifications.map { it.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() }
        assertTrue(texts.contains("hello phone"))
    }

    @Test
    fun requestsInARowAndARefusedRequestLine() = withServer {
        // Each request runs on its own connection, and both must get 200.
        assertTrue(get("/").first.startsWith("HTTP/1.1 200"))
        assertTrue(get("/").first.startsWith("HTTP/1.1 200"))
        val started = System.currentTimeMillis()
        // A malformed request line gets no answer at all. The connection must be closed within 900
        // ms rather than left to time out.
        assertEquals("", http("NONSENSE\r\n\r\n".toByteArray()).first)
        assertTrue(System.currentTimeMillis() - started < 900)
        // An unknown path is also answered with nothing.
        assertEquals("", get("/nothing").first)
        // A body that the handler leaves unread does not hold up the next request.
        val client = Socket("127.0.0.1", port)
        // Writes from another thread because sending the extra 2 000 000 bytes can block while
        // nothing reads them. runCatching absorbs the error raised once the socket is closed.
        thread { runCatching { client.getOutputStream().write("GET / HTTP/1.1\r\n\r\n".toByteArray() + ByteArray(2_000_000)) } }
        Thread.sleep(300)
        assertTrue(get("/").first.startsWith("HTTP/1.1 200"))
        client.close()
    }

    @Test
    fun restartServesTheNewPort() = withServer { controller ->
        HostService.start(null)
        // The call above, with no context, must return without throwing. This call asks for the
        // next port up.
        HostService.start(app, port + 1, true)
        // Delivering the new intent must move the running server to the new port without the
        // service stopping itself.
        controller.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        assertFalse(shadowOf(controller.get()).isStoppedBySelf)
        assertTrue(http("GET / HTTP/1.1\r\n\r\n".toByteArray(), port = port + 1).first.startsWith("HTTP/1.1 200"))
    }
}
