package app.storage

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import androidx.preference.PreferenceManager
import com.mob.lee.fastair.R
import java.io.File

object FileStore {
    /** A file in the download folder chosen in the settings, else in the public Downloads folder. */
    fun fileFor(context: Context, name: String): File {
        val default = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        val path = PreferenceManager.getDefaultSharedPreferences(context)
            .getString(context.getString(R.string.key_default_download), null)
        val dir = path?.let { File(it) } ?: default
        dir.mkdirs()
        return File(dir, name)
    }

    /** The readable path of a shared file:// or content:// Uri, or null when it has none. */
    fun resolvePath(context: Context, uri: Uri?): String? {
        uri ?: return null
        if (ContentResolver.SCHEME_FILE == uri.scheme) {
            return uri.path
        }
        if (ContentResolver.SCHEME_CONTENT != uri.scheme) {
            return null
        }
        return try {
            context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            }
        } catch (e: Exception) {
            null
        }
    }
}
