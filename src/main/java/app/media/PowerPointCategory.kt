/*
 * Selects presentation files whose stored path ends in ".ppt" or ".pptx", with one LIKE clause per
 * extension.
 */
package app.media

import android.provider.MediaStore

import com.mob.lee.fastair.R

class PowerPointCategory(override val title: Int = R.string.category_powerpoint) : FileCategory() {
    override val selectionArgs: Array<String>
        get() = arrayOf("%.ppt", "%.pptx")

    override val selection: String
        get() = MediaStore.MediaColumns.DATA + " LIKE ? OR " + MediaStore.MediaColumns.DATA + " LIKE ?"
}
