package viewmodel

import android.content.Context
import androidx.lifecycle.LiveData
import app.media.DataWrap
import app.media.FileRecord
import app.repository.DatabaseDataSource

/**
 * The queued records (state 2) waiting to be sent; a record taken out of the queue is state 0 until
 * startTransfer writes the choice.
 */
class BeforeViewModel : BaseViewModel() {
    private val repository by lazy { DatabaseDataSource() }
    private var records: List<FileRecord> = emptyList()

    fun loadRecords(context: Context?): LiveData<DataWrap<List<FileRecord>>> = launch {
        repository.withRecordDao(context) {
            records = it.findOneFile()
            DataWrap.success(records)
        }
    }

    fun select(record: FileRecord) {
        record.state = if (record.state == 2) 0 else 2
    }

    fun startTransfer(context: Context?): LiveData<DataWrap<String>> = launch {
        repository.withRecordDao(context) { dao ->
            records.filter { it.state != 2 }.forEach { dao.delete(it) }
            dao.save(records.filter { it.state == 2 })
            DataWrap.success("")
        }
    }
}
