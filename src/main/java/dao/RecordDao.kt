package dao

import app.media.FileRecord

interface RecordDao {
    fun save(records: Collection<FileRecord>)

    fun insert(record: FileRecord)

    fun delete(record: FileRecord)

    fun allRecords(): List<FileRecord>

    /** The queued records (state 2), which FileService sends next. */
    fun findOneFile(): List<FileRecord>
}
