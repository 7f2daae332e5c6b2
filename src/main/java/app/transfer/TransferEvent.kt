package app.transfer

import app.media.FileRecord

/** What FileService, ChunkReader, RecordWriter and MessageService report to their listeners. */
open class TransferEvent

open class TransferRecordEvent(val record: FileRecord) : TransferEvent()

class FileOpened(record: FileRecord) : TransferRecordEvent(record)

class TransferProgress(val bytes: Long, val duration: Long, record: FileRecord) : TransferRecordEvent(record) {
    val fraction: Float
        get() = if (0L == record.size) 0f else bytes.toFloat() / record.size
}

class TransferFinished(
    record: FileRecord,
    val isReceived: Boolean = false,
    val status: TransferStatus = TransferStatus.of(record.size, record.duration)
) : TransferRecordEvent(record)

/** Without a record, an empty one stands in: its zero date and size make it invalid. */
class TransferFailed(record: FileRecord?, val exception: Exception? = null) :
    TransferRecordEvent(record ?: FileRecord(0, 0, 0, ""))

/** Size in bytes and duration in milliseconds of a finished transfer. */
class TransferStatus(val size: Long, val duration: Long) {
    companion object {
        fun of(size: Long, duration: Long) = TransferStatus(size, duration)
    }
}

class MessageEvent(val content: String, val date: Long) : TransferEvent()
