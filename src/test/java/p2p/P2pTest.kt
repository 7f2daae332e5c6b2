/*
 * Drives the app's Wi-Fi Direct flow with P2pShadow in place of WifiP2pManager. Discovery results
 * come from the shadow's next-action setting, while peer lists and connection changes arrive as
 * broadcasts sent through the application. Each test starts the app, walks the drawer and feeds
 * broadcasts. It then calls settle so the main looper has run before it checks the navigation
 * destination, the latest dialog, the arguments passed, or the services started and stopped. The
 * shadow keeps the connected peer and the removal count in its companion object, so reset clears
 * them before every test.
 */
package p2p

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pDeviceList
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.view.View.MeasureSpec
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.mob.lee.fastair.ContainerActivity
import com.mob.lee.fastair.R
import com.mob.lee.fastair.service.FileService
import com.mob.lee.fastair.view.LoadView
import home.Screen
import home.Screen.app
import home.Screen.destination
import home.Screen.settle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.net.InetAddress

/** Wi-Fi Direct acts through the shadow and the broadcasts a phone sends. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [P2pShadow::class])
class P2pTest {
    /**
     * The companion fields would otherwise keep values from an earlier test, and the later asserts
     * expect null and exactly one removal.
     */
    @Before
    fun reset() {
        P2pShadow.connected = null
        P2pShadow.removed = 0
    }

    /** The peer phone joins (the owner, at the loopback address) or leaves. */
    private fun group(activity: ContainerActivity, formed: Boolean) {
        // The owner address is set even when formed is false; only the tests that pass true read
        // it back, as the host.
        val info = WifiP2pInfo().apply {
            groupFormed = formed
            groupOwnerAddress = InetAddress.getByName("127.0.0.1")
        }
        // Sent through the application, so any receiver registered for the connection-changed
        // action gets it; settle then lets that receiver and any navigation it triggers run before
        // the caller asserts.
        app.sendBroadcast(Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
            .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, info))
        settle(activity)
    }

    /**
     * Arguments of the fragment now shown in the container, used to check what navigation handed
     * over, such as host and target.
     */
    private fun args(activity: ContainerActivity) = Screen.screen(activity).requireArguments()

    @Test
    fun refusedDiscoveryShowsItsReason() {
        // Set before start(), because the busy message is expected right after startup; P2pShadow
        // answers discoverPeers through createGroup, so this failure is what that call reports.
        shadowOf(app.getSystemService(WifiP2pManager::class.java)).setNextActionFailure(WifiP2pManager.BUSY)
        start()
        assertEquals(app.getString(R.string.p2p_busy), message())
        // Each failure code has its own text.
        assertEquals(4, (0..3).map { P2pErrors.describe(it) }.toSet().size)
    }

    @Test
    fun discoverListsPeersAndConnectsTheTappedOne() {
        val activity = start()
        drawer(activity, R.id.menu_connect_chat)
        val load = activity.findViewById<LoadView>(R.id.discoverLoad)
        // A positive width matters for the next line: Bitmap.createBitmap throws on a zero width
        // or height.
        assertTrue(load.isShown && load.width > 0 && load.mCircles[0].radius > 0)
        // Forty draws are enough to move the animation's index past its first circle.
        repeat(40) { load.draw(Canvas(Bitmap.createBitmap(load.width, load.height, Bitmap.Config.ARGB_8888))) }
        assertTrue(load.mLastIndex > 0)
        // A given size is kept; an unspecified one gets the default.
        load.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        assertTrue(load.measuredWidth == 300 && load.measuredHeight > 0)

        val peer = WifiP2pDevice().apply { deviceName = "Peer phone"; deviceAddress = "aa:bb:cc:dd:ee:ff" }
        // The list is built through ReflectionHelpers with an explicit ArrayList parameter type,
        // so the constructor taking the device list is the one matched.
        val peers = ReflectionHelpers.callConstructor(WifiP2pDeviceList::class.java,
            ClassParameter.from(java.util.ArrayList::class.java, arrayListOf(peer)))
        app.sendBroadcast(Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
            .putExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST, peers))
        settle(activity)
        // Receiving a peer list hides the loading animation.
        assertFalse(load.isShown)
        val row = activity.findViewById<RecyclerView>(R.id.discoverList).getChildAt(0)
        assertEquals("Peer phone", row.findViewById<TextView>(R.id.deviceName).text)
        assertEquals("aa:bb:cc:dd:ee:ff", row.findViewById<TextView>(R.id.deviceAddress).text)
        // The tap makes the app call connect, and P2pShadow records the config's device address.
        row.performClick()
        assertEquals("aa:bb:cc:dd:ee:ff", P2pShadow.connected)

        group(activity, true)
        val started = shadowOf(app as Application).nextStartedService
        assertEquals(FileService::class.java.name, started.component!!.className)
        assertEquals("127.0.0.1", started.getStringExtra("host"))
        // Passing true as the default means a missing extra would fail this check, so the extra
        // must be present and false.
        assertFalse(started.getBooleanExtra("isOwner", true))
        assertEquals(R.id.chatFragment, destination(activity))
        assertEquals("127.0.0.1", args(activity).getString("host"))
    }

    @Test
    fun connectNavigationOpensTheDestinationOnlyWhenConnected() {
        val activity = start()
        drawer(activity, R.id.menu_connect_chat)
        // Without a group, the chat entry goes to discovery first and carries chat as the target
        // to open once connected.
        assertEquals(R.id.discoverFragment, destination(activity))
        assertEquals(R.id.chatFragment, args(activity).getInt("target"))
        // Back to home while still unconnected; after a formed group the same drawer item goes
        // straight to chat.
        activity.onBackPressed()
        settle(activity)
        group(activity, true)
        drawer(activity, R.id.menu_connect_chat)
        assertEquals(R.id.chatFragment, destination(activity))
    }

    @Test
    fun droppedConnectionShowsDisconnectedAndReturnsHome() {
        val activity = start()
        // A group that is not formed, arriving when none was connected, shows no dialog.
        group(activity, false)
        assertNull(ShadowDialog.getLatestDialog())
        group(activity, true)
        drawer(activity, R.id.menu_connect_chat)
        assertEquals(R.id.chatFragment, destination(activity))
        // Losing the group while on chat shows the disconnected message and sends the app home.
        group(activity, false)
        assertEquals(app.getString(R.string.disconnected), message())
        assertEquals(R.id.homeFragment, destination(activity))
    }

    private fun entry(activity: ContainerActivity): CharSequence {
        // Opened without animation, so the menu title is read after the drawer has settled.
        activity.findViewById<DrawerLayout>(R.id.homeDrawer).openDrawer(GravityCompat.START, false)
        settle(activity)
        return activity.findViewById<NavigationView>(R.id.homeNavgation).menu.findItem(R.id.menu_disconnet).title
    }

    @Test
    fun drawerEntryConnectsOrDisconnects() {
        val activity = start()
        assertEquals(app.getString(R.string.device_connect), entry(activity))
        drawer(activity, R.id.menu_disconnet)
        assertEquals(R.id.discoverFragment, destination(activity))
        // A group formed while on discovery returns the app to home, because no target was set.
        group(activity, true)
        assertEquals(R.id.homeFragment, destination(activity))

        assertEquals(app.getString(R.string.device_disconnect), entry(activity))
        drawer(activity, R.id.menu_disconnet)
        assertEquals(app.getString(R.string.disconnect_info), message())
        // Confirming the dialog stops FileService and removes the group exactly once.
        Screen.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle(activity)
        val stopped = shadowOf(app as Application).nextStoppedService
        assertEquals(FileService::class.java.name, stopped.component!!.className)
        assertEquals(1, P2pShadow.removed)
    }
}
