package home

import android.content.res.ColorStateList
import android.widget.CheckBox
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.repository.StorageDataSource
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.mob.lee.fastair.R
import kotlinx.coroutines.channels.toList
import kotlinx.coroutines.runBlocking
import home.Screen.app
import home.Screen.dialog
import home.Screen.file
import home.Screen.list
import home.Screen.names
import home.Screen.settle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @Before
    fun media() {
        Screen.media.clear()
        file("images", "old.jpg", 100, 2048)
        file("images", "new.jpg", 300, 10)
        file("images", "mid.jpg", 200, 500)
        file("audio", "song.mp3", 100)
    }

    @Test
    fun startsToHomeScreen() {
        val activity = Screen.start()
        assertEquals("Share files", activity.findViewById<Toolbar>(R.id.toolbar).title)
        val tabs = activity.findViewById<TabLayout>(R.id.homeTabs)
        assertEquals(10, tabs.tabCount)
        assertEquals("Pictures", tabs.getTabAt(0)!!.text)
        assertEquals("Archives", tabs.getTabAt(9)!!.text)
        assertTrue(activity.findViewById<FloatingActionButton>(R.id.toolOperation).isShown)
    }

    @Test
    fun eachTabListsItsFiles() {
        val activity = Screen.start()
        val row = list(activity).getChildAt(0)
        assertEquals(listOf("new.jpg", "mid.jpg", "old.jpg"), names(list(activity)))
        assertEquals("10 B", row.findViewById<TextView>(R.id.recordSize).text.toString())
        assertTrue(row.findViewById<TextView>(R.id.recordDate).text.matches(Regex("\\d\\d/\\d\\d/1970 \\d\\d:\\d\\d")))
        val pager = activity.findViewById<ViewPager2>(R.id.homeContent)
        pager.setCurrentItem(1, false); settle(activity)
        assertEquals(listOf("song.mp3"), names(list(activity)))
        pager.setCurrentItem(0, false); settle(activity)
        assertEquals(listOf("new.jpg", "mid.jpg", "old.jpg"), names(list(activity)))
    }

    @Test
    fun asksForAllFilesAccess() {
        val activity = Screen.start(allFiles = false)
        assertEquals(app.getString(R.string.no_permission_to_scan), dialog().findViewById<TextView>(android.R.id.message)!!.text)
        assertEquals("Exit", dialog().getButton(AlertDialog.BUTTON_NEGATIVE).text)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); settle(activity)
        val asked = shadowOf(activity).nextStartedActivityForResult
        assertEquals(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, asked.intent.action)
        shadowOf(activity).receiveResult(asked.intent, 0, null); settle(activity)
        assertEquals(app.getString(R.string.no_permission_to_scan), ShadowToast.getTextOfLatestToast())
        assertEquals(0, list(activity).childCount)
    }

    @Test
    fun tapSelectsAndRestylesButton() {
        val activity = Screen.start()
        val fab = activity.findViewById<FloatingActionButton>(R.id.toolOperation)
        fun tint() = fab.supportBackgroundTintList!!.defaultColor
        list(activity).getChildAt(1).performClick(); settle(activity)
        assertTrue(list(activity).getChildAt(1).findViewById<CheckBox>(R.id.recordCheck).isChecked)
        assertEquals(ContextCompat.getColor(app, R.color.color_red), tint())
        list(activity).getChildAt(1).performClick(); settle(activity)
        assertFalse(list(activity).getChildAt(1).findViewById<CheckBox>(R.id.recordCheck).isChecked)
        assertEquals(ContextCompat.getColor(app, R.color.colorAccent), tint())
    }

    @Test
    fun selectAllOrderAndSort() {
        val activity = Screen.start()
        val all = activity.findViewById<TextView>(R.id.toolAll)
        fun checks() = (0 until list(activity).childCount).map { list(activity).getChildAt(it).findViewById<CheckBox>(R.id.recordCheck).isChecked }
        all.performClick(); settle(activity)
        assertEquals(listOf(true, true, true), checks())
        assertEquals("Unselect all", all.text)
        all.performClick(); settle(activity)
        assertEquals(listOf(false, false, false), checks())
        assertEquals("Select all", all.text)
        val swap = activity.findViewById<TextView>(R.id.toolSwap)
        swap.performClick(); settle(activity)
        assertEquals(listOf("old.jpg", "mid.jpg", "new.jpg"), names(list(activity)))
        assertEquals("Descending", swap.text)
        // descending now: the sort menu sorts by size from the smallest
        sort(activity, 2)
        assertEquals(listOf("new.jpg", "mid.jpg", "old.jpg"), names(list(activity)))
        sort(activity, 0)
        assertEquals(listOf("mid.jpg", "new.jpg", "old.jpg"), names(list(activity)))
    }

    private fun sort(activity: com.mob.lee.fastair.ContainerActivity, item: Int) {
        activity.findViewById<TextView>(R.id.toolSort).performClick(); settle(activity)
        val items = shadowOf(app as android.app.Application).latestPopupWindow.contentView.let {
            it as? ListView ?: (it as android.view.ViewGroup).getChildAt(0) as ListView
        }
        items.performItemClick(null, item, item.toLong()); settle(activity)
    }

    @Test
    fun aCategoryOverTheCacheLimitIsListedWhole() {
        Screen.media["video"] = MutableList(50001) { arrayOf<Any>(it.toLong(), 1L, it.toLong(), "/v$it.mp4") }
        ShadowContentResolver.registerProviderInternal("media", Screen.Media())
        assertEquals(50001, runBlocking { StorageDataSource().fetch(app, this, 2).toList().size })
    }

    @Test
    fun deletesTheSelection() {
        val activity = Screen.start()
        activity.findViewById<TextView>(R.id.toolDelete).performClick(); settle(activity)
        assertEquals(app.getString(R.string.select_nothing), ShadowToast.getTextOfLatestToast())
        list(activity).getChildAt(0).performClick(); settle(activity)
        activity.findViewById<TextView>(R.id.toolDelete).performClick(); settle(activity)
        assertEquals(app.getString(R.string.delete_file_list), dialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        val listed = (dialog().findViewById<android.view.ViewGroup>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as RecyclerView)
        assertEquals("new.jpg", (listed.getChildAt(0) as TextView).text)
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); settle(activity)
        assertEquals(ContextCompat.getColor(app, R.color.colorAccent), activity.findViewById<FloatingActionButton>(R.id.toolOperation).supportBackgroundTintList!!.defaultColor)
        list(activity).getChildAt(0).performClick(); settle(activity)
        activity.findViewById<TextView>(R.id.toolDelete).performClick(); settle(activity)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); settle(activity)
        assertFalse(java.io.File(app.filesDir, "new.jpg").exists())
        assertEquals(listOf("mid.jpg", "old.jpg"), names(list(activity)))
    }
}
