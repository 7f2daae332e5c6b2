/*
 * Opens a Room database for each call, hands its record DAO to the suspending action and returns
 * the action's result. A null context, or an exception from building the database or from the
 * action, becomes a DataWrap built with 1 and a message.
 */
package app.repository

import dao.RecordDao
import android.content.Context
import androidx.room.Room
import app.media.DataWrap
import com.mob.lee.fastair.db.AppDatabase

class DatabaseDataSource {
    private val databaseName = "fastair"

    suspend fun <D> withRecordDao(context: Context?, action: suspend (RecordDao) -> DataWrap<D>): DataWrap<D> {
        if (context == null) {
            return DataWrap(1, msg = "context is null")
        }
        var database: AppDatabase? = null
        try {
            database = Room.databaseBuilder(context, AppDatabase::class.java, databaseName).build()
            return action(database.recordDao())
        } catch (e: Exception) {
            return DataWrap(1, msg = e.message)
        } finally {
            // This runs on both the return and the exception paths, so each call's database is
            // closed.
            database?.close()
        }
    }
}
