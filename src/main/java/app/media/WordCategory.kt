/*
 * Selects document files whose stored path ends in ".doc" or ".docx" from the external files
 * table.
 */
package app.media

import android.provider.MediaStore

import com.mob.lee.fastair.R

class WordCategory(override val title: Int = R.string.category_word) : FileCategory() {
    override val selectionArgs: Array<String>
        get() = arrayOf("%.doc", "%.docx")

    override val selection: String
        get() = MediaStore.MediaColumns.DATA + " LIKE ? OR " + MediaStore.MediaColumns.DATA + " LIKE ?"
}
