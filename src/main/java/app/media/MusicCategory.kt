/*
 * Lists every row of MediaStore's external audio table, with no filter.
 */
package app.media

import android.net.Uri
import android.os.Build
import android.provider.MediaStore

import com.mob.lee.fastair.R

class MusicCategory(override val title: Int = R.string.category_music) : FileCategory() {
    /**
     * From Android Q the URI comes from getContentUri("external"); older versions use
     * EXTERNAL_CONTENT_URI.
     */
    override val contentUri: Uri
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) MediaStore.Audio.Media.getContentUri("external") else MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
}
