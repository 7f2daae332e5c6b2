package p2p

import android.net.wifi.p2p.WifiP2pManager
import androidx.annotation.StringRes
import com.mob.lee.fastair.R

/** The text of each failure code a WifiP2pManager action reports. */
object P2pErrors {
    @StringRes
    fun describe(reason: Int): Int = when (reason) {
        WifiP2pManager.P2P_UNSUPPORTED -> R.string.p2p_unsupported
        WifiP2pManager.BUSY -> R.string.p2p_busy
        WifiP2pManager.NO_SERVICE_REQUESTS -> R.string.p2p_no_service_requests
        else -> R.string.p2p_error
    }
}
