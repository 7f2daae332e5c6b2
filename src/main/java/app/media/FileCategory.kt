/*
 * Describes one MediaStore query per file category: a content URI, the columns to read, and an
 * optional filter with its arguments, then turns each returned row into a FileRecord. By default
 * every row of the external files table comes back unfiltered; subclasses set the title and
 * override the URI or the selection pair.
 */
package app.media

import android.database.Cursor
import android.net.Uri
import android.provider.BaseColumns
import android.provider.MediaStore

/**
 * 文件类型
 */
abstract class FileCategory {
    /** 类型名称  */
    abstract val title: Int

    /** 查询字段  */
    open val projection = arrayOf(
        BaseColumns._ID,  // 0
        MediaStore.MediaColumns.SIZE,  // 1
        MediaStore.MediaColumns.DATE_MODIFIED,  // 2
        MediaStore.MediaColumns.DATA // 3
    )

    /**
     * Content URI
     */
    open val contentUri: Uri
        get() = MediaStore.Files.getContentUri("external")

    /**
     * 查询条件
     */
    open val selection: String?
        get() = null

    /**
     * 查询参数
     */
    open val selectionArgs: Array<String>?
        get() = null

    /**
     * cursor转java bean
     */
    open fun toRecord(cursor: Cursor): FileRecord {
        // getColumnIndexOrThrow throws if an overriding projection drops any of these four
        // columns.
        val id = cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID))
        val size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE))
        // DATE_MODIFIED is stored in seconds; multiplying gives milliseconds, so 60 becomes 60000.
        val date =
            cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED)) * 1000
        val path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA))
        return FileRecord(id, size, date, path)
    }
}
