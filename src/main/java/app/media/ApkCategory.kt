/*
 * Picks out application packages: MediaStore files whose stored path ends in ".apk", searched
 * across the whole external files table.
 */
package app.media

import android.provider.MediaStore

import com.mob.lee.fastair.R

class ApkCategory(override val title: Int = R.string.category_application) : FileCategory() {
    override val selectionArgs: Array<String>
        get() = arrayOf("%.apk")

    override val selection: String
        get() = MediaStore.MediaColumns.DATA + " LIKE ?"
}
