package home

import android.app.AppOpsManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.Process
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import android.widget.TextView
import com.mob.lee.fastair.ContainerActivity
import com.mob.lee.fastair.R
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

/** What the home and queue tests share: the phone's media rows, the app started, its screen read. */
object Screen {
    val app: Context get() = RuntimeEnvironment.getApplication()

    /** Media rows by the path of their content Uri ("images", "audio", "file", ...): id, size, date, path. */
    val media = HashMap<String, MutableList<Array<Any>>>()

    class Media : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(p).apply { media[uri.pathSegments[1]]?.sortedBy { -(it[2] as Long) }?.forEach { addRow(it) } }
        override fun getType(uri: Uri) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    /** A real file, listed in the media store under kind with the given modification second. */
    fun file(kind: String, name: String, date: Long, bytes: Int = 10): File {
        val f = File(app.filesDir, name).apply { writeBytes(ByteArray(bytes) { it.toByte() }) }
        media.getOrPut(kind) { ArrayList() }.add(arrayOf(date, bytes.toLong(), date, f.absolutePath))
        return f
    }

    fun start(allFiles: Boolean = true): ContainerActivity {
        phone(allFiles)
        return Robolectric.buildActivity(ContainerActivity::class.java).setup().get().also { settle(it) }
    }

    /** The phone's storage, its media store, and whether the app may read all files. */
    fun phone(allFiles: Boolean = true) {
        ShadowContentResolver.registerProviderInternal("media", Media())
        ShadowEnvironment.addExternalDir("sdcard")
        shadowOf(app as android.app.Application).grantPermissions(android.Manifest.permission.NEARBY_WIFI_DEVICES)
        val mode = if (allFiles) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_ERRORED
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.packageName, mode)
    }

    /** Runs the main looper and lays the screen out until nothing is left to do. */
    fun settle(activity: ContainerActivity, millis: Long = 300) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
            val root = activity.window.decorView
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, 1080, 1920)
            Thread.sleep(20)
        }
    }

    fun destination(activity: ContainerActivity) =
        Navigation.findNavController(activity, R.id.containerFragment).currentDestination?.id

    fun screen(activity: ContainerActivity): Fragment =
        activity.supportFragmentManager.findFragmentById(R.id.containerFragment)!!.childFragmentManager.primaryNavigationFragment!!

    /** The list of the tab shown, or the screen's list. */
    fun list(activity: ContainerActivity, id: Int = R.id.pickContent): RecyclerView =
        activity.findViewById<View>(R.id.homeContent)?.let { pager ->
            (pager as androidx.viewpager2.widget.ViewPager2).let {
                val tabs = screen(activity).childFragmentManager.fragments.filter { f -> f.isResumed }
                tabs.single().requireView().findViewById(id)
            }
        } ?: activity.findViewById(id)

    fun names(list: RecyclerView) = (0 until list.childCount).map {
        list.getChildAt(it).findViewById<TextView>(R.id.recordName).text.toString()
    }

    fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
}
