/*
 * Selects files whose stored path ends in ".txt"; the % wildcard matches any leading directory and
 * name.
 */
package app.media

import android.provider.MediaStore

import com.mob.lee.fastair.R

class TxtCategory(override val title: Int = R.string.category_txt) : FileCategory() {
    override val selectionArgs: Array<String>
        get() = arrayOf("%.txt")

    override val selection: String
        get() = MediaStore.MediaColumns.DATA + " LIKE ?"
}
