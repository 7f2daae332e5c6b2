/*
 * Drives the app's screens inside ContainerActivity against real service ends. It covers the
 * transfer list on both sides of a file transfer, the history list with its rename flow, and chat
 * between an owner and a non-owner MessageService. Each screen gets its own activity. When an end
 * is given, binding is routed to that service's binder before the activity starts, so the screen
 * talks to that end only. Services are destroyed after each test, and external storage is
 * registered first.
 */
package transfer

import android.app.AlertDialog
import android.content.ComponentName
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.*
import android.widget.*
import androidx.fragment.app.Fragment
import app.media.FileRecord
import app.storage.FileStore
import com.google.android.material.navigation.NavigationView
import com.mob.lee.fastair.ContainerActivity
import com.mob.lee.fastair.R
import com.mob.lee.fastair.fragment.*
import com.mob.lee.fastair.model.Message
import com.mob.lee.fastair.service.*
import com.mob.lee.fastair.view.ContentMenuRecyclerView.RecyclerviewContentMenuInfo
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.*
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val ends = ArrayList<ServiceController<*>>()

    @Before
    fun storage() {
        ShadowEnvironment.addExternalDir("sdcard")
    }

    @After
    fun stop() = ends.forEach { it.destroy() }

    /** A screen of its own ContainerActivity, bound to the given end. */
    private fun <T : Fragment> screen(end: ServiceController<*>?, open: (ContainerActivity) -> Unit): T {
        // Robolectric hands this binder to any bindService for that service class, so the screen
        // built next is bound to this end.
        end?.let { shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, it.get().javaClass), it.get().onBind(null)) }
        val activity = Robolectric.buildActivity(ContainerActivity::class.java).setup().get()
        open(activity)
        idle()
        // The screen is the current destination of the nav host inside containerFragment. The cast
        // is unchecked, so T must match that destination.
        return activity.supportFragmentManager.findFragmentById(R.id.containerFragment)!!.childFragmentManager.primaryNavigationFragment as T
    }

    /**
     * Yields one string per visible row: the name and the state text joined by a space, such as
     * "s.bin" followed by the success text.
     */
    private fun rows(f: Fragment) = f.view!!.findViewById<ViewGroup>(R.id.transferList).let { l ->
        (0 until l.childCount).map { i -> listOf(R.id.transferName, R.id.transferState).joinToString(" ") { l.getChildAt(i).findViewById<TextView>(it).text } }
    }

    @Test
    fun transferScreensShowProgressOnBothEnds() {
        queue(file("s.bin"))
        val pair = listOf(true, false).map { end(FileService::class.java, it, ends) }
        val shown = pair.map { e -> screen<TransferFragment>(e) { it.navController.navigate(R.id.transferFragment) } }
        val loading = shown[0].view!!.findViewById<View>(R.id.transferLoading)
        assertEquals(View.VISIBLE, loading.visibility)
        // Laying out the loading view and drawing it into a bitmap runs its drawing code, so any
        // exception thrown there fails the test.
        loading.layout(0, 0, 300, 300)
        loading.draw(Canvas(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)))
        // Both ends are started only after their screens are bound, so each screen sees the whole
        // transfer.
        pair.forEach { it.startCommand(0, 1) }
        val done = "s.bin " + app.getString(R.string.transfer_success)
        // Each screen must end with exactly one row, showing the file as finished.
        waitFor { shown.all { rows(it) == listOf(done) } }
        assertEquals(View.GONE, loading.visibility)
    }

    @Test
    fun historyListsRecordsAndRenamesOne() {
        val a = FileStore.fileFor(app, "a.txt").apply { writeText("a") }
        // State 4 is shown with the success text and state 3 with the failed text, as the next
        // assertion expects. Only a.txt exists on disk.
        records(app) { it.save(listOf(FileRecord(1, 1, 1, a.path, 4), FileRecord(2, 1, 1, "/x/b.txt", 3))) }
        val history = screen<TransferFragment>(null) {
            it.findViewById<NavigationView>(R.id.homeNavgation).menu.performIdentifierAction(R.id.menu_history, 0)
        }
        val finished = app.getString(R.string.transfer_success)
        waitFor { rows(history).size == 2 }
        assertEquals(listOf("a.txt $finished", "b.txt " + app.getString(R.string.transfer_failed)), rows(history))

        // Long-clicks a row, picks the first entry of the context menu, types the name into the
        // dialog's edit field and confirms. It returns that entry's menu info so the row's record
        // id and position can be checked.
        fun rename(row: Int, name: String): RecyclerviewContentMenuInfo {
            history.view!!.findViewById<ViewGroup>(R.id.transferList).getChildAt(row).performLongClick()
            idle()
            val menu = ShadowDialog.getLatestDialog() as AlertDialog
            val item = menu.listView.adapter.getItem(0) as MenuItem
            menu.listView.performItemClick(null, 0, 0)
            idle()
            val ask = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
            (ask.findViewById<FrameLayout>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as EditText).setText(name)
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
            return item.menuInfo as RecyclerviewContentMenuInfo
        }
        // Row 1 carries record 2 at position 1. An empty name leaves the file in place, as the
        // check on a.txt shows for row 0.
        rename(1, "").let { assertEquals(2L to 1, it.id to it.position) }
        rename(0, "")
        assertTrue(a.exists())
        rename(0, "c.txt")
        waitFor { rows(history)[0] == "c.txt $finished" }
        val c = File(a.parentFile, "c.txt")
        // The rename moves the file within its directory and keeps its content. It also updates
        // the record's path and broadcasts the new path.
        assertEquals("a", c.readText())
        assertEquals(c.path, records(app) { it.allRecords() }!![0].path)
        assertTrue(shadowOf(app).broadcastIntents.any { it.data?.path == c.path })
    }

    /**
     * The end's own intent extras are passed as navigation arguments, so the screen gets the same
     * owner flag and host. The service is started only after the screen is bound.
     */
    private fun chat(owner: Boolean): ChatFragment {
        val end = end(MessageService::class.java, owner, ends)
        return screen<ChatFragment>(end) {
            it.navController.navigate(R.id.chatFragment, end.intent.extras)
        }.also { end.startCommand(0, 1) }
    }

    private fun chats() = listOf(true, false).map(::chat)

    private fun say(f: ChatFragment, text: String) {
        f.view!!.findViewById<EditText>(R.id.chatInput).setText(text)
        f.view!!.findViewById<View>(R.id.chatSend).performClick()
    }

    private fun shown(f: ChatFragment) = f.adapter.messages.map { it.content to it.from }

    @Test
    fun chatMessagesGoBothWays() {
        // The other side sends before the owner opens its chat.
        val b = chat(false)
        // The next recorded service start must carry isOwner false. Because the default passed is
        // true, a missing extra also fails the check.
        assertFalse(shadowOf(app).nextStartedService.getBooleanExtra("isOwner", true))
        // This message is sent before the owner exists, yet the owner's list still starts with it.
        say(b, "early")
        val a = chat(true)
        waitFor { shown(a).isNotEmpty() }
        say(a, "hi")
        waitFor { shown(b).size == 2 }
        say(b, "yo")
        waitFor { shown(a).size == 3 }
        val (local, remote) = Message.originLocal to Message.originRemote
        assertEquals(listOf("early" to remote, "hi" to local, "yo" to remote), shown(a))
        // Both sides list the same three texts in the same order, with the origin flipped between
        // local and remote.
        assertEquals(listOf("early" to local, "hi" to remote, "yo" to local), shown(b))
    }

    @Test
    fun emptyTextSendsNothing() {
        val (a, b) = chats()
        // An empty input must not produce a message on either side, so only "ok" appears.
        say(a, "")
        say(a, "ok")
        waitFor { shown(b).isNotEmpty() }
        assertEquals(listOf("ok" to Message.originRemote), shown(b))
        assertEquals(listOf("ok" to Message.originLocal), shown(a))
    }
}
