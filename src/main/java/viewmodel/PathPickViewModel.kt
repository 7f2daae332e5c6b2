/*
 * Lets the user browse visible subdirectories of external storage and store one as the default
 * download path. navigateTo updates currentDir and depth together, then calls loadPaths, which
 * publishes currentDir's subdirectories into paths, sorted case-insensitively. depth counts the
 * levels below the starting directory so that navigateTo can climb back up. confirmSelection saves
 * currentDir to shared preferences, shows a confirmation and leaves the screen.
 */
package viewmodel

import android.content.Context
import android.os.Environment
import android.os.Environment.MEDIA_MOUNTED
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.preference.PreferenceManager
import ui.HostFragment
import app.repository.PreferencesEditor
import app.util.DialogUtils
import com.mob.lee.fastair.R
import java.io.File

class PathPickViewModel : BaseViewModel() {

    val depth = MutableLiveData<Int>()
    val paths = MutableLiveData<List<File>>()
    val repository by lazy { PreferencesEditor() }
    var currentDir  : File? = null
        private set

    fun loadPaths(): LiveData<List<File>> = launchInto(paths) {
        // When external storage is not mounted, the block ends here without touching paths.
        if (Environment.getExternalStorageState() != MEDIA_MOUNTED) {
            return@launchInto
        }
        currentDir?.listFiles(this@PathPickViewModel::isVisibleDirectory)?.let {
            setSuccess(it.sortedWith(Comparator {
                    f1: File, f2: File ->
                f1.name.lowercase().compareTo(f2.name.lowercase())
            }))
        } ?: apply {
            // Reached when currentDir is null or when listFiles returns null instead of an array.
            empty()
        }
    }

    private fun isVisibleDirectory(parent : File, name : String): Boolean {
        val file = File(parent, name)
        return file.isDirectory && !file.isHidden
    }

    fun confirmSelection(fragment: HostFragment) {
        val pathKey = fragment.getString(R.string.key_default_download)
        val defaultPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)?.absolutePath
        val prefs = PreferenceManager.getDefaultSharedPreferences(fragment.requireContext())
        val oldPath = prefs.getString(pathKey, defaultPath)
        // With no current directory, the stored path is written back unchanged; if nothing was
        // stored, the public Downloads directory is written instead.
        repository.edit(prefs) { it.putString(pathKey, currentDir?.absolutePath ?: oldPath) }
        fragment.containerActivity()?.run {
            DialogUtils.show(this, fragment.getString(R.string.path_setting_success,
                currentDir?.absolutePath))
        }
        fragment.containerActivity()?.onBackPressed()
    }

    fun navigateTo(context: Context?, path: File? = null, level: Int? = null) {
        context ?: return
        currentDir = path ?:
            if (currentDir == null) {
                Environment.getExternalStorageDirectory()
            }
        else {
            // Walk up from the current directory to the requested level
            val currentLevel = depth.value ?: 0
            val destinationLevel = level ?: 0
            // Example: with depth 3 and level 1 the offset is 2, so dir moves up two parents; with
            // level null the walk goes all the way back to depth 0.
            var offset = currentLevel - destinationLevel
            var dir = currentDir
            while (offset > 0) {
                dir = dir?.parentFile
                --offset
            }
            dir
        }

        // An explicit level wins; otherwise descending into a path adds one to a known depth, and
        // a first call with nothing set starts at 0.
        depth.value = level ?: when {
            path != null && depth.value != null -> depth.value!! + 1
            path != null || depth.value != null -> depth.value
            else -> 0
        }

        loadPaths()
    }
}
