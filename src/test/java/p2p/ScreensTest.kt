/*
 * Exercises the drawer's settings screen, folder picker and text screens against a small
 * external-storage tree that storage() builds before each test. pick() opens settings, taps the
 * download-folder preference to reach the picker, then taps folders by name. The picker lists
 * subfolders, and its levels bar steps back up the path. Confirming stores the folder in the
 * default shared preferences under the download key, shows a message and updates the preference
 * summary. FileStore then places received files in that folder.
 */
package p2p

import android.os.Environment
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import app.storage.FileStore
import com.mob.lee.fastair.ContainerActivity
import com.mob.lee.fastair.R
import com.mob.lee.fastair.fragment.SettingFragment
import home.Screen
import home.Screen.app
import home.Screen.destination
import home.Screen.settle
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** The drawer's settings, path picker and text screens. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [P2pShadow::class])
class ScreensTest {
    /**
     * A getter, so each use reads the external storage directory current at that moment.
     */
    private val root get() = Environment.getExternalStorageDirectory()

    @Before
    fun storage() {
        // A hidden folder and a plain file sit beside the real folders; the picker's list of only
        // Music and pictures shows that both are left out.
        listOf("Music", "pictures/Camera", ".hidden").forEach { File(root, it).mkdirs() }
        File(root, "note.txt").writeText("x")
    }

    /**
     * The preference is looked up by its key string; its summary shows the current download
     * folder.
     */
    private fun summary(activity: ContainerActivity) =
        (Screen.screen(activity) as SettingFragment).findPreference<Preference>(app.getString(R.string.key_default_download))!!

    /**
     * Each picker row is taken to be a TextView, and only children the RecyclerView has laid out
     * are read.
     */
    private fun rows(activity: ContainerActivity) = activity.findViewById<RecyclerView>(R.id.pathPickList).let { list ->
        (0 until list.childCount).map { list.getChildAt(it) as TextView }
    }

    private fun names(activity: ContainerActivity) = rows(activity).map { it.text.toString() }

    /**
     * Every tap is followed by settle, so the new listing or navigation is in place before the
     * next lookup.
     */
    private fun tap(activity: ContainerActivity, view: View) = view.performClick().also { settle(activity) }

    /** Settings, the picker, then the folders named. */
    private fun pick(vararg names: String) = start().also { activity ->
        drawer(activity, R.id.menu_setting)
        // Tapping the preference opens the picker; settle lets that navigation finish.
        summary(activity).performClick()
        settle(activity)
        names.forEach { name -> tap(activity, rows(activity).first { it.text == name }) }
    }

    /**
     * Index 0 of the levels bar is the storage root and index 1 the first folder entered.
     */
    private fun level(activity: ContainerActivity, i: Int) =
        tap(activity, activity.findViewById<LinearLayout>(R.id.pathPickLevels).getChildAt(i))

    private fun confirm(activity: ContainerActivity) = tap(activity, activity.findViewById(R.id.pathPickConfirm))

    @Test
    fun settingsShowTheDownloadFolderAndOpenThePicker() {
        val activity = pick()
        assertEquals(R.id.pathPickFragment, destination(activity))
        activity.onBackPressed()
        settle(activity)
        // With nothing chosen yet, the summary shows the public Downloads folder.
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).absolutePath,
            summary(activity).summary)
    }

    @Test
    fun pickerEntersGoesUpAndSavesTheFolder() {
        val activity = pick()
        assertEquals(listOf("Music", "pictures"), names(activity))
        tap(activity, rows(activity)[1])
        assertEquals(listOf("Camera"), names(activity))
        // Enters the empty Camera folder; level 1 then steps back to pictures, which still lists
        // Camera.
        tap(activity, rows(activity)[0])
        level(activity, 1)
        assertEquals(listOf("Camera"), names(activity))
        level(activity, 0)
        assertEquals(listOf("Music", "pictures"), names(activity))
        // Music is selected here, so confirm saves its path.
        tap(activity, rows(activity)[0])
        confirm(activity)
        val music = File(root, "Music").absolutePath
        assertEquals(music, PreferenceManager.getDefaultSharedPreferences(app)
            .getString(app.getString(R.string.key_default_download), null))
        // The success text is formatted with the saved path.
        assertEquals(app.getString(R.string.path_setting_success, music), message())
        assertEquals(music, summary(activity).summary)
    }

    @Test
    fun receivedFileLandsInTheChosenFolder() {
        confirm(pick("pictures", "Camera"))
        // The received name is joined to the saved folder, giving pictures/Camera/a.jpg under the
        // root.
        assertEquals(File(root, "pictures/Camera/a.jpg"), FileStore.fileFor(app, "a.jpg"))
    }

    @Test
    fun drawerOpensHelpAboutAndPayment() {
        val activity = start()
        listOf(
            Triple(R.id.menu_help, R.string.menu_help, R.string.help_content),
            Triple(R.id.menu_about, R.string.menu_about, R.string.about_content),
            Triple(R.id.menu_payment, R.string.menu_payment, R.string.pay_content)
        ).forEach { (item, title, text) ->
            drawer(activity, item)
            // Each drawer item opens the same text screen with its own toolbar title and text.
            assertEquals(app.getString(title), activity.findViewById<Toolbar>(R.id.toolbar).title)
            assertEquals(app.getString(text), activity.findViewById<TextView>(R.id.textContent).text.toString())
            activity.onBackPressed()
            settle(activity)
        }
    }
}
