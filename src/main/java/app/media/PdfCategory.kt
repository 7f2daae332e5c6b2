/*
 * Selects files whose stored path ends in ".pdf"; the % wildcard matches any leading directory and
 * name.
 */
package app.media

import android.provider.MediaStore

import com.mob.lee.fastair.R

class PdfCategory(override val title: Int = R.string.category_pdf) : FileCategory() {
    override val selectionArgs: Array<String>
        get() = arrayOf("%.pdf")

    override val selection: String
        get() = MediaStore.MediaColumns.DATA + " LIKE ?"
}
