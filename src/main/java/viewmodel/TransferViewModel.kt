/*
 * Turns stored transfer records into history entries and handles follow-up work on single records,
 * with each DAO call running inside launch and transferService.withRecordDao. getHistories pairs
 * every record with a finished or failed event. extractActiveItem picks a valid record out of an
 * event. rename rescans the file before saving the record again.
 */
package viewmodel

import android.content.Context
import androidx.lifecycle.LiveData
import app.media.DataWrap
import app.media.FileRecord
import app.repository.DatabaseDataSource
import app.repository.StorageDataSource
import app.transfer.TransferEvent
import app.transfer.TransferFailed
import app.transfer.TransferFinished
import app.transfer.TransferRecordEvent

class TransferViewModel : BaseViewModel() {

    val transferService by lazy { DatabaseDataSource() }
    val historyStore by lazy { StorageDataSource() }

    fun getHistories(context: Context?): LiveData<DataWrap<List<Pair<FileRecord, TransferEvent>>>> {
        return launch {
            transferService.withRecordDao(context) {
                DataWrap.success(
                    it.allRecords().map {
                        Pair(it,
                            if (it.state ==
                                4) {
                                TransferFinished(it)
                            } else {
                                TransferFailed(it)
                            }
                        )
                    }
                )
            }
        }
    }

    fun extractActiveItem(state: TransferEvent): FileRecord? = when {
        // Both events that carry no record and records that fail isValid give null.
        state !is TransferRecordEvent -> null
        else -> state.record.takeIf {
            it.isValid
        }
    }

    fun rename(context: Context?, record: FileRecord?): LiveData<DataWrap<Int>> {
        return launch {
            // The scan runs before the database write, even when record or its path is null.
            historyStore.scanFile(context, record?.path)
            transferService.withRecordDao(context) {
                // The record keeps its id, so this replaces it with the new path.
                record?.let { r -> it.insert(r) }
                onRenameDone(record)
                // The result is 0 whether or not a record was inserted.
                DataWrap.success(0)
            }
        }
    }

    fun onRenameDone(record: FileRecord?) { }

    companion object {
        private const val TAG = "TransferViewModel"
    }
}
