/*
 * Shared base for the app's view models. It runs work in viewModelScope two ways: launchInto runs
 * on the main thread and writes straight into a given LiveData, while launch runs on the IO
 * dispatcher and posts one DataWrap result. The permission helpers keep the caller's callback in
 * pendingResult and start one of two launchers, which screens register beforehand; with no
 * launcher set, nothing is launched.
 */
package viewmodel

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.media.DataWrap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

open class BaseViewModel : ViewModel() {
    /** Registered by the screen in its onCreate; they hand their result to pendingResult. */
    protected var permissionLauncher: ActivityResultLauncher<String>? = null
    protected var manageStorageLauncher: ActivityResultLauncher<Intent>? = null
    protected var pendingResult: ((Boolean) -> Unit)? = null

    class Emitter<T>(private val liveData: MutableLiveData<T>) {
        fun setSuccess(data: T?) {
            liveData.value = data
        }

        fun empty() {
            liveData.value = null
        }
    }

    /** Runs block on the main thread; what it emits goes to liveData. */
    fun <T> launchInto(liveData: MutableLiveData<T>, block: suspend Emitter<T>.() -> Unit): LiveData<T> {
        // Main.immediate runs block at once when already on the main thread, so the Emitter's
        // direct value assignments happen on the main thread, as LiveData requires.
        viewModelScope.launch(Dispatchers.Main.immediate) { Emitter(liveData).block() }
        return liveData
    }

    /** Runs block off the main thread and hands its result to the returned LiveData. */
    fun <T> launch(block: suspend () -> DataWrap<T>): LiveData<DataWrap<T>> {
        val result = MutableLiveData<DataWrap<T>>()
        // postValue is used because this runs off the main thread; the LiveData stays empty until
        // block returns.
        viewModelScope.launch(Dispatchers.IO) { result.postValue(block()) }
        return result
    }

    fun requestPermission(fragment: Fragment, permission: String, callback: (Boolean) -> Unit) {
        // Already granted: the callback runs at once with true and no dialog is shown.
        if (ContextCompat.checkSelfPermission(fragment.requireContext(), permission) == PackageManager.PERMISSION_GRANTED) {
            callback(true)
            return
        }
        // One callback is held at a time; a second request before the first answer replaces the
        // first callback.
        pendingResult = callback
        permissionLauncher?.launch(permission)
    }

    fun requestSpecialPermission(fragment: Fragment, permission: String, callback: (Boolean) -> Unit) {
        // permission is not read here; the request goes to the all-files access settings screen,
        // opened for this app's package.
        pendingResult = callback
        requestManageStorage(fragment)
    }

    fun requestManageStorage(fragment: Fragment) {
        manageStorageLauncher?.launch(
            Intent(
                Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                Uri.parse("package:" + fragment.requireContext().packageName)
            )
        )
    }
}
