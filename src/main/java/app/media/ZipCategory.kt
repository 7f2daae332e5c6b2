/*
 * Selects archive files whose stored path ends in any of six extensions, each tested by its own
 * LIKE clause joined with OR.
 */
package app.media

import android.provider.MediaStore

import com.mob.lee.fastair.R

class ZipCategory(override val title: Int = R.string.category_zip) : FileCategory() {
    override val selectionArgs: Array<String>
        get() = arrayOf("%.zip", "%.rar", "%.7z", "%.tar", "%.xz", "%.gz")

    /**
     * Each ? binds to selectionArgs in order, so adding an extension needs both a new clause and a
     * new argument.
     */
    override val selection: String
        get() = MediaStore.MediaColumns.DATA + " LIKE ?" + " OR " +
                MediaStore.MediaColumns.DATA + " LIKE ?" + " OR " +
                MediaStore.MediaColumns.DATA + " LIKE ?" + " OR " +
                MediaStore.MediaColumns.DATA + " LIKE ?" + " OR " +
                MediaStore.MediaColumns.DATA + " LIKE ?" + " OR " +
                MediaStore.MediaColumns.DATA + " LIKE ?"
}
