/*
 * Streams media-store file records for one category at a time through a channel, and caches each
 * finished list by category position. fetch replays a non-empty cached list through send;
 * otherwise it queries the content resolver on the IO dispatcher and sends rows as they are read.
 * totalCount tracks the cache size and drives eviction before a new list is stored. deleteRecord
 * removes a file and asks the media scanner to rescan its path.
 */
package app.repository

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.SparseArray
import app.media.ApkCategory
import app.media.FileCategory
import app.media.FileRecord
import app.media.MusicCategory
import app.media.PdfCategory
import app.media.PictureCategory
import app.media.PowerPointCategory
import app.media.TxtCategory
import app.media.VideoCategory
import app.media.WordCategory
import app.media.ZipCategory
import app.media.ExcelCategory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.File

class StorageDataSource {
    companion object CategoryProvider {
        /**
         * An index into this array is the position that fetch and cachedRecords use.
         */
        fun categories(): Array<FileCategory> {
            return arrayOf(
                    PictureCategory(),
                    MusicCategory(),
                    VideoCategory(),
                    WordCategory(),
                    ExcelCategory(),
                    PowerPointCategory(),
                    TxtCategory(),
                    PdfCategory(),
                    ApkCategory(),
                    ZipCategory()
            )
        }
    }

    private val allRecords = ArrayList<FileRecord>()
    /**
     * Keyed by category position; fetch is the only method here that fills or evicts it.
     */
    val cachedRecords = SparseArray<List<FileRecord>>()
    /**
     * Total record count across cachedRecords. fetch keeps it within 50000, unless one category
     * alone holds more.
     */
    private var totalCount = 0

    /**
     * Setting this changes only the counter, not cachedRecords, so later eviction works from the
     * new number.
     */
    var totalCountValue: Int
        set(value) {
            totalCount = value
        }
        get() = totalCount

    suspend fun deleteRecord(context: Context?, record: FileRecord): Boolean {
        val file = File(record.path)
        // The rescan runs only after a successful delete, and this method leaves cachedRecords
        // unchanged.
        if (file.delete()) {
            if (context != null) {
                scanFile(context, record.path)
            }
            return true
        }
        return false
    }

    fun fetch(context: Context?, scope: CoroutineScope, position: Int): Channel<FileRecord> {
        val cache: List<FileRecord>? = cachedRecords[position]
        // An empty cached list counts as a miss and is queried again.
        if (cache != null && cache.isNotEmpty()) {
            return send(cache)
        }
        val channel = Channel<FileRecord>()
        // position must lie in 0..9, the ten entries of categories().
        val category = categories()[position]
        scope.launch(Dispatchers.IO) {
            val cursor = context?.contentResolver?.query(category.contentUri, category.projection, category.selection, category.selectionArgs, "date_modified DESC")
            if (cursor == null) {
                channel.close()
                return@launch
            }
            cursor.use {
                // Evict cached categories until the new result fits into the cache limit, or none
                // is left to evict
                while (cachedRecords.size() > 0 && totalCount + it.count > 50000) {
                    // SparseArray keeps its keys sorted, so the lowest cached position is evicted
                    // first. If position 0 holds 30000 and position 3 holds 15000, a new 10000-row
                    // query evicts 0 and leaves 25000.
                    val p = cachedRecords.keyAt(0)
                    val v = cachedRecords.get(p)
                    totalCount -= v?.size ?: 0
                    cachedRecords.remove(p)
                }
                it.use {
                    val data = ArrayList<FileRecord>(it.count)
                    while (it.moveToNext()) {
                        val record = category.toRecord(it)
                        data.add(record)
                        // Channel() has no buffer, so each send waits for the consumer, and the
                        // list is cached only after every row has been sent.
                        channel.send(record)
                    }
                    cachedRecords.put(position, data)
                    totalCount += data.size
                }
            }
            channel.close()
        }
        return channel
    }

    fun send(datas: List<FileRecord?>?): Channel<FileRecord> {
        val channel = Channel<FileRecord>()
        // This runs in GlobalScope, so the replay is not tied to fetch's scope.
        GlobalScope.launch(Dispatchers.IO) {
            if (datas == null) {
                channel.close()
                return@launch
            }
            // Replay the cached records with a short pause between items
            for (data in datas) {
                if (data != null) {
                    channel.send(data)
                }
                // The pause applies to null entries too.
                delay(8)
            }
            channel.close()
        }
        return channel
    }

    fun scanFile(context: Context?, path: String?) {
        if (path == null) {
            return
        }
        // Asks the media scanner to rescan this single file path.
        val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
        val uri = Uri.fromFile(File(path))
        intent.data = uri
        context?.sendBroadcast(intent)
    }
}
