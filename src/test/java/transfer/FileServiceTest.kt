/*
 * Runs two FileService instances in one Robolectric process, joined over the loopback address. The
 * tests check that queued file records are sent in order, copied byte for byte, and reported
 * through transfer events and notifications. The top-level helpers are shared with the screen
 * tests: records reaches the record DAO, queue fills the sender's queue, and end builds one side,
 * giving the owner a database file of its own. A test queues its files first, then starts the
 * owner and then the sender. It then polls with waitFor while draining the main looper, because
 * the work completes on other threads.
 */
package transfer

import android.app.*
import android.content.*
import android.net.Uri
import android.os.Looper
import app.media.DataWrap
import app.media.FileRecord
import app.repository.DatabaseDataSource
import app.storage.FileStore
import app.transfer.*
import com.mob.lee.fastair.R
import com.mob.lee.fastair.service.FileService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.io.File
import kotlin.random.Random

val app: Application get() = RuntimeEnvironment.getApplication()

/**
 * Runs everything queued on the main looper, where the service callbacks and LiveData updates
 * land.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun waitFor(check: () -> Boolean) {
    // Polls every 20 ms for up to 15 s, idling the looper between checks so main-thread work can
    // move on. On timeout the assertion fails with "timed out".
    val end = System.currentTimeMillis() + 15000
    while (!check()) {
        assertTrue("timed out", System.currentTimeMillis() < end)
        Thread.sleep(20)
        idle()
    }
}

/**
 * Runs the action on the IO dispatcher against the record DAO of whichever database the context
 * resolves. The result is wrapped as a success so the caller gets it back as data.
 */
fun <T> records(context: Context, action: (dao.RecordDao) -> T): T? =
    runBlocking(Dispatchers.IO) { DatabaseDataSource().withRecordDao(context) { DataWrap.success(action(it)) } }.data

fun file(name: String) = File(app.cacheDir, name).apply { writeBytes(Random.nextBytes(20000)) }

/**
 * Ids start at 1 and follow the argument order, which is the order in which the tests expect the
 * files to be sent.
 */
fun queue(vararg files: File) = records(app) { dao -> dao.save(files.mapIndexed { i, f -> FileRecord(i + 1L, 20000, 1, f.path, 2) }) }

/** One end on the loopback address; the owner keeps its own database, as on its own phone. */
fun <T : Service> end(type: Class<T>, owner: Boolean, ends: MutableList<ServiceController<*>>): ServiceController<T> {
    val intent = Intent(app, type).putExtra("isOwner", owner).putExtra("host", "127.0.0.1")
    val end = Robolectric.buildService(type, intent).create()
    if (owner) {
        // Swaps the service's base context through reflection so that only getDatabasePath
        // changes. The owner then reads and writes a cache file prefixed "owner-", apart from the
        // default database that records(app) and queue use.
        val base = ContextWrapper::class.java.getDeclaredField("mBase").apply { isAccessible = true }
        base.set(end.get(), object : ContextWrapper(base.get(end.get()) as Context) {
            override fun getDatabasePath(name: String) = File(app.cacheDir, "owner-$name")
        })
    }
    return end.also { ends.add(it) }
}

@RunWith(RobolectricTestRunner::class)
class FileServiceTest {
    private val ends = ArrayList<ServiceController<*>>()
    private val sent = ArrayList<TransferEvent>()
    private val received = ArrayList<TransferEvent>()

    @After
    fun stop() = ends.forEach { it.destroy() }

    /**
     * The sender is the non-owner, so it reads the queue that queue wrote into the default
     * database. The receiver service is returned so it can serve as the context for reading the
     * owner's own records.
     */
    private fun transfer(vararg files: File, starts: Int = 1): FileService {
        queue(*files)
        val receiver = end(FileService::class.java, true, ends)
        val sender = end(FileService::class.java, false, ends)
        receiver.get().listener = { received.add(it) }
        sender.get().listener = { sent.add(it) }
        receiver.startCommand(0, 1)
        repeat(starts) { sender.startCommand(0, it + 1) }
        return receiver.get()
    }

    private fun finished(events: List<TransferEvent>) = events.filterIsInstance<TransferFinished>().map { it.record.fileName }

    @Test
    fun sendsEveryQueuedRecordInOrderOnce() {
        val files = listOf(file("a.bin"), file("b.bin"))
        val receiver = transfer(*files.toTypedArray())
        // Both conditions are needed: the receiver has finished every file, and the sender has
        // nothing left to send.
        waitFor { 2 == finished(received).size && true == records(app) { it.findOneFile().isEmpty() } }
        // Waits a little longer so that a duplicate send would show up as an extra event.
        Thread.sleep(300)
        idle()
        assertEquals(listOf("a.bin", "b.bin"), finished(received))
        assertEquals(listOf("a.bin", "b.bin"), finished(sent))
        for (f in files) {
            val copy = FileStore.fileFor(app, f.name)
            assertArrayEquals(f.readBytes(), copy.readBytes())
            // Each copy must be announced by a broadcast whose data is the copy's file Uri.
            assertTrue(shadowOf(app).broadcastIntents.any { it.data == Uri.fromFile(copy) })
        }
        // The owner's database holds one record per file, in send order, each in state 4.
        assertEquals(listOf("a.bin" to 4, "b.bin" to 4), records(receiver) { it.allRecords() }!!.map { it.fileName to it.state })
    }

    @Test
    fun unreadableFileFailsAndNextIsSent() {
        // The file is written and then deleted, so its record points at a path that can no longer
        // be read.
        val gone = file("gone.bin").apply { delete() }
        val next = listOf("b.bin", "c.bin", "d.bin")
        // The transfer screen starts FileService again right after the connection.
        val receiver = transfer(gone, *next.map(::file).toTypedArray(), starts = 2)
        waitFor { "d.bin" in finished(received) && true == records(app) { it.findOneFile().isEmpty() } }
        Thread.sleep(500)
        idle()
        // The receiver got none of gone.bin's bytes: it fails there too and keeps no record of it.
        assertEquals(next, finished(received))
        assertEquals(listOf("gone.bin"), received.filterIsInstance<TransferFailed>().map { it.record.fileName })
        assertEquals(next, finished(sent))
        assertEquals(next, records(receiver) { it.allRecords() }!!.map { it.fileName })
        // The sender may report the failure more than once, but only for record 1.
        assertEquals(listOf(1L), sent.filterIsInstance<TransferFailed>().map { it.record.id }.distinct())
        next.forEach { assertArrayEquals(File(app.cacheDir, it).readBytes(), FileStore.fileFor(app, it).readBytes()) }
    }

    @Test
    fun postsNotificationsOnFileTransforChannel() {
        val service = end(FileService::class.java, false, ends).get()
        val manager = app.getSystemService(NotificationManager::class.java)
        assertNotNull(manager.getNotificationChannel("file_transfor"))
        val record = FileRecord(7, 100, 1, "/x/n.bin")
        // Each post is read back under the same notification id, so the checks see whatever the
        // latest call posted. The text must be the record's file name without its directory.
        fun posted(title: Int): Notification = shadowOf(manager).getNotification(9527).also {
            assertEquals("file_transfor", it.channelId)
            assertEquals(app.getString(title), it.extras.getCharSequence(Notification.EXTRA_TITLE))
            assertEquals("n.bin", it.extras.getCharSequence(Notification.EXTRA_TEXT))
        }
        service.onNewFile(FileOpened(record))
        posted(R.string.file_transfer)
        // Progress is posted at most every 1.5 s.
        Thread.sleep(1600)
        service.onProgressFile(TransferProgress(42, 1, record))
        assertEquals(42, posted(R.string.file_transfer).extras.getInt(Notification.EXTRA_PROGRESS))
        service.onFinishedFile(TransferFinished(record, true))
        posted(R.string.transfer_success)
        service.onFailedFile(TransferFailed(record))
        posted(R.string.transfer_failed)
    }
}
