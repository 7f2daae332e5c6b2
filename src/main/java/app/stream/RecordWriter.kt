/*
 * Rebuilds received files from the packet sequence ChunkReader emits, one FileRecord at a time.
 * START creates the record and resets the counters, and FILE_NAME opens the output file through
 * FileStore. Data packets are appended and reported as progress, and END finishes and clears the
 * record. The record, open stream, byte count and start time persist between calls, so packets
 * must arrive in that order.
 */
package app.stream

import android.content.Context
import app.media.FileRecord
import app.storage.FileStore
import app.transfer.FileOpened
import app.transfer.TransferEvent
import app.transfer.TransferFailed
import app.transfer.TransferFinished
import app.transfer.TransferProgress
import app.transfer.TransferStatus
import java.io.File
import java.io.FileOutputStream

internal class RecordWriter(
    private val context: Context,
    private var listener: ((TransferEvent) -> Unit)?
) : (Packet) -> Unit {

    private var fileStream: FileOutputStream? = null
    private var record: FileRecord? = null
    private var bytesWritten = 0L
    private var startTime = 0L

    override fun invoke(packet: Packet) {
        when (packet.type()) {
            PacketType.start(), PacketType.end() -> {
                if (PacketType.start() == packet.type()) {
                    this.record = FileRecord(
                        System.currentTimeMillis(),
                        packet.fileSize(),
                        System.currentTimeMillis(),
                        ""
                    )
                    this.bytesWritten = 0
                    this.startTime = System.currentTimeMillis()
                }

                // an end packet always finishes; a start packet only when the announced size is 0
                if (PacketType.end() == packet.type() || 0L == this.record?.size) {
                    finish()
                }
                // The END that opens the next file must not finish this one again.
                if (PacketType.end() == packet.type()) {
                    this.record = null
                }
            }
            PacketType.fileName() -> {
                val fileName = packet.text()
                try {
                    val file = FileStore.fileFor(context, baseName(fileName))
                    this.fileStream = FileOutputStream(file)
                    this.record?.apply {
                        this.path = file.absolutePath
                        this.state = 3
                        this.duration = System.currentTimeMillis() - startTime
                    }
                    // With no prior START the record is null and this throws; the catch reports
                    // TransferFailed with a null record.
                    this.listener?.invoke(FileOpened(this.record!!))
                } catch (e: Exception) {
                    e.printStackTrace()
                    this.listener?.invoke(TransferFailed(this.record, e))
                }
            }
            else -> {
                val buffer = packet.payload()
                // The payload slice's arrayOffset already includes the 5-byte header, so only
                // payload bytes reach the file.
                fileStream?.write(buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.remaining())
                // Counts the length from the header, which equals the bytes written for frames
                // built by Packet's factory.
                bytesWritten += packet.length()
                record?.apply { duration = System.currentTimeMillis() - startTime }
                this.listener?.invoke(
                    TransferProgress(
                        bytesWritten,
                        System.currentTimeMillis() - startTime,
                        this.record!!
                    )
                )
            }
        }
    }


    /**
     * Keeps only the last path segment, so dir/photo.jpg becomes photo.jpg. The require throws
     * IllegalArgumentException for an empty name, . or .., and the catch in invoke reports it.
     */
    private fun baseName(fileName: String): String {
        val name = File(fileName).name
        require(name.isNotEmpty() && name != "." && name != "..") { "Invalid file name: $fileName" }
        return name
    }

    private fun finish() {
        try {
            // With no current record, as for the END that precedes a START, nothing is closed or
            // reported.
            record?.let {
                fileStream?.close()
                it.duration = System.currentTimeMillis() - startTime
                // Fewer bytes than the START announced: the sender stopped early and the file is cut
                val complete = bytesWritten >= it.size
                it.state = if (complete) 4 else 5
                this.listener?.invoke(if (complete) TransferFinished(it, true,TransferStatus.of(it.size, it.duration)) else TransferFailed(it))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
