/*
 * Selects spreadsheet files whose stored path ends in ".xls" or ".xlsx" from the external files
 * table.
 */
package app.media

import android.provider.MediaStore

import com.mob.lee.fastair.R

class ExcelCategory(override val title: Int = R.string.category_excel) : FileCategory() {
    override val selectionArgs: Array<String>
        get() = arrayOf("%.xls", "%.xlsx")

    override val selection: String
        get() = MediaStore.MediaColumns.DATA + " LIKE ? OR " + MediaStore.MediaColumns.DATA + " LIKE ?"
}
