package p2p

import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pManager
import android.os.Environment
import android.widget.TextView
import com.google.android.material.navigation.NavigationView
import com.mob.lee.fastair.ContainerActivity
import com.mob.lee.fastair.R
import home.Screen
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowWifiP2pManager

/**
 * Robolectric's shadow, with discoverPeers answered like its other actions (success, or the failure
 * set by setNextActionFailure); it notes the peer connected to and the groups removed.
 */
@Implements(WifiP2pManager::class)
class P2pShadow : ShadowWifiP2pManager() {
    @Implementation
    protected fun discoverPeers(c: WifiP2pManager.Channel, l: WifiP2pManager.ActionListener?) = createGroup(c, l)

    @Implementation
    override fun connect(c: WifiP2pManager.Channel, config: WifiP2pConfig, l: WifiP2pManager.ActionListener?) {
        connected = config.deviceAddress
        super.connect(c, config, l)
    }

    @Implementation
    override fun removeGroup(c: WifiP2pManager.Channel, l: WifiP2pManager.ActionListener?) {
        removed++
        super.removeGroup(c, l)
    }

    companion object {
        var connected: String? = null
        var removed = 0
    }
}

/** The app started on a phone with external storage. */
fun start(): ContainerActivity {
    ShadowEnvironment.addExternalDir("sdcard")
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
    return Screen.start()
}

fun drawer(activity: ContainerActivity, item: Int) {
    activity.findViewById<NavigationView>(R.id.homeNavgation).menu.performIdentifierAction(item, 0)
    Screen.settle(activity)
}

fun message() = Screen.dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()
