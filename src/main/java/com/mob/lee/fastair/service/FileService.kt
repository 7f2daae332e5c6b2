/*
 * Runs a file-transfer socket service. Incoming packets go to a RecordWriter, and outgoing records
 * are sent one at a time through a ChunkReader. Both report back through this object's invoke as
 * TransferEvents. Each event updates a notification and is forwarded to listener on the main
 * dispatcher. Finished and failed transfers also update the record database and start the next
 * pending send. writtenIds is filled in onNewTask and emptied in onUpdateRecord, so a queued
 * record is not sent again while its deletion is still pending.
 */
package com.mob.lee.fastair.service

import android.content.Intent
import android.util.Log
import com.mob.lee.fastair.R
import app.transfer.FileOpened
import app.transfer.TransferEvent
import app.transfer.TransferFailed
import app.transfer.TransferFinished
import app.transfer.TransferProgress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.media.DataWrap
import app.media.FileRecord
import app.repository.DatabaseDataSource
import app.repository.StorageDataSource
import app.stream.ChunkReader
import app.stream.Packet
import app.stream.RecordWriter
import java.nio.channels.SocketChannel

/**
 * Because the service is a (TransferEvent) -> Unit, it can pass itself as the event callback to
 * RecordWriter and ChunkReader.
 */
class FileService : SocketService(), (TransferEvent) -> Unit {
    private var port = 9527
    var listener: ((TransferEvent) -> Unit)? = null
    /** The records written and not yet removed from the queue, so none is written twice. */
    private val writtenIds = HashSet<Long>()
    private val transferHandler by lazy {
        RecordWriter(this, this)
    }
    private val recordRepository by lazy {
        DatabaseDataSource()
    }
    /**
     * Time of the last file start or progress notification, shared by onNewFile and onProgressFile
     * to space out notification updates.
     */
    private var progressTime: Long = 0L

    override fun onCreate() {
        super.onCreate()
        NotificationHelper.createChannel(this, "file_transfor", "file_transfor")
    }

    override fun onRead(channel: SocketChannel, packet: Packet) {
        transferHandler(packet)
    }

    fun onState(state: TransferEvent) {
        if (state is FileOpened) {
            onNewFile(state)
        } else if (state is TransferProgress) {
            onProgressFile(state)
        } else if (state is TransferFinished) {
            onFinishedFile(state)
        } else {
            onFailedFile(state as TransferFailed)
        }
    }

    override fun port(): Int {
        return port
    }

    override fun invoke(state: TransferEvent) {
        onState(state)
    }

    fun onFailedFile(state: TransferFailed) {
        val fileEntity = state.record
        // Every notification here uses id 9527 on the same channel, so each one replaces the one
        // shown before.
        NotificationHelper.buildNotification(this, "file_transfor", 9527) {
            setContentTitle(getString(R.string.transfer_failed))
            setContentText(state.record.fileName)
        }
        Log.e("FileTransfer", "Failed ${if (state.record.isValid) "send" else "receive file state = ${state.record},exception = ${state.exception}"}")
        // The record is updated only when both its date and size are non-zero. Passing false
        // deletes it from the queue and frees its id in writtenIds.
        if (0L != fileEntity.date) {
            if (0L != fileEntity.size) {
                onUpdateRecord(false, fileEntity)
            }
        }
        launch(Dispatchers.Main) {
            listener?.invoke(state)
        }
        // A failed send goes on with the next pending record too, once: ChunkReader reports a failure
        // twice, first with its exception.
        if (null != state.exception) {
            launch { onNewTask(null) }
        }
    }

    fun onFinishedFile(state: TransferFinished) {
        NotificationHelper.buildNotification(this, "file_transfor", 9527) {
            setContentTitle(getString(R.string.transfer_success))
            setContentText(state.record.fileName)
        }
        if (state.isReceived) {
            Log.i("FileTransfer", "Success receive file state = ${state.record}")
            StorageDataSource().scanFile(this, state.record.path)
        } else {
            Log.i("FileTransfer", "Success send file state = ${state.record}")
        }
        launch(Dispatchers.Main) {
            listener?.invoke(state)
        }
        // A received record is inserted; a sent one is deleted from the queue.
        onUpdateRecord(state.isReceived, state.record)

        launch { onNewTask(null) }
    }

    fun onNewFile(state: FileOpened) {
        NotificationHelper.buildNotification(this, "file_transfor", 9527) {
            setContentTitle(getString(R.string.file_transfer))
            setContentText(state.record.fileName)
        }
        progressTime = System.currentTimeMillis()
        Log.i("FileTransfer", "New File start state = ${state.record}")
        launch(Dispatchers.Main) {
            listener?.invoke(state)
        }
    }

    fun onProgressFile(progress: TransferProgress) {
        // Throttle notification updates
        if (System.currentTimeMillis() - progressTime > 1500) {
            NotificationHelper.buildNotification(this, "file_transfor", 9527) {
                // A fraction of 0.42 gives 42 out of 100. The bar refreshes at most once per 1.5
                // s, counted from the file start or the last refresh, while listener still
                // receives every progress event.
                setProgress(100, (progress.fraction * 100).toInt(), false)
                setContentTitle(getString(R.string.file_transfer))
                setContentText(progress.record.fileName)
            }
            progressTime = System.currentTimeMillis()
        }
        launch(Dispatchers.Main) {
            listener?.invoke(progress)
        }
    }

    override suspend fun onNewTask(intent: Intent?) {
        val fileRes = recordRepository.withRecordDao(this) { dao ->
            DataWrap.success(dao.findOneFile())
        }
        // A successful empty lookup means nothing is pending. A failed lookup falls through with
        // no data, and nothing is sent.
        if (fileRes.isSuccess && fileRes.data.isNullOrEmpty()) {
            return
        }
        // Skip the records that were written and are still queued
        val first = fileRes.data?.firstOrNull {
            it.id !in writtenIds
        }
        // Also null when every pending record was written already, so none is sent again.
        if (null != first) {
            Log.i("FileTransfer", "Write File $first")
            // The id is marked before writing, so a later onNewTask that runs before this record's
            // deletion picks a different record or none.
            writtenIds.add(first.id)
            write(ChunkReader(first, this))
        }
    }

    fun onUpdateRecord(isReceived: Boolean, file: FileRecord) {
        // In this service's own order, so a sent record has left the queue before the next lookup.
        launch {
            recordRepository.withRecordDao(this@FileService) { dao ->
                if (isReceived) {
                    dao.insert(file)
                } else {
                    dao.delete(file)
                    writtenIds.remove(file.id)
                }
                DataWrap.success(null)
            }
        }
    }
}
