/*
 * Lists every row of MediaStore's external images table, with no filter.
 */
package app.media

import android.net.Uri
import android.os.Build
import android.provider.MediaStore

import com.mob.lee.fastair.R

class PictureCategory(override val title: Int = R.string.category_picture) : FileCategory() {
    /**
     * From Android Q the URI comes from getContentUri("external"); older versions use
     * EXTERNAL_CONTENT_URI.
     */
    override val contentUri: Uri
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) MediaStore.Images.Media.getContentUri("external") else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
}
