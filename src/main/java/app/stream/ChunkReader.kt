/*
 * Turns one file into an iterator of packets: END, START with the size, FILE_NAME, data chunks of
 * up to 9216 bytes, then a closing END. The state counter steps through the three headers, then
 * each next() reads one chunk. The listener hears FileOpened, then progress per chunk, then a
 * finished or failed event.
 */
package app.stream

import app.media.FileRecord
import app.transfer.FileOpened
import app.transfer.TransferEvent
import app.transfer.TransferFailed
import app.transfer.TransferFinished
import app.transfer.TransferProgress
import app.transfer.TransferStatus
import java.io.FileInputStream

internal class ChunkReader(
    val record: FileRecord,
    private val listener: ((TransferEvent) -> Unit)?
) : Iterator<Packet> {

    /**
     * This is lazy so that chunkSize, declared below, is already set. An eager initializer here
     * would read 0 and allocate an empty array.
     */
    val buffer by lazy { ByteArray(chunkSize) }
    val stream by lazy { FileInputStream(record.path) }
    /**
     * 0, 1 and 2 select the three header packets, any higher value means reading chunks, and -1
     * ends iteration.
     */
    private var state = 0
    val chunkSize = 1024 * 9
    private var lastRead = 0
    private var bytesRead = 0L
    private var startTime = 0L

    override fun hasNext() = -1 != state

    override fun next(): Packet {
        return when (state) {
            0 -> {
                state++
                Packet.Factory.empty()
            }
            1 -> {
                state++
                Packet.Factory.startPacket(record.size)
            }
            2 -> {
                state++
                startTime = System.currentTimeMillis()
                record.state = 3
                listener?.invoke(FileOpened(record))
                Packet.Factory.filePacket(record.fileName)
            }
            else -> try {
                lastRead = stream.read(buffer)
                when {
                    -1 != lastRead && 0L != record.size -> {
                        bytesRead += lastRead
                        record.duration = System.currentTimeMillis() - startTime
                        listener?.invoke(TransferProgress(bytesRead, record.duration, record))
                        // Copies only the filled prefix, so the next read can overwrite the shared
                        // buffer; a 20000-byte file yields 9216, 9216 and 1568 bytes, then -1.
                        Packet.Factory.fromBytes(buffer.sliceArray(0 until lastRead))
                    }
                    else -> {
                        record.state = 4
                        finish(
                            TransferFinished(
                                record,
                                false,
                                TransferStatus.of(record.size, System.currentTimeMillis() - startTime)
                            )
                        )
                    }



                }
            } catch (e: Exception) {
                e.printStackTrace()
                record.state = 5
                listener?.invoke(TransferFailed(record, e))
                finish(TransferFailed(record))

            }
        }
    }

    fun finish(event: TransferEvent): Packet {
        // Set first so hasNext() turns false even if the listener or close throws; if the file
        // never opened, touching stream retries the lazy open and that exception is caught below.
        state = -1
        try {
            listener?.invoke(event)
            stream.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return Packet.Factory.empty()
    }
}
