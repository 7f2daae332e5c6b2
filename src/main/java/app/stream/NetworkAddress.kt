/*
 * Returns a local IPv4 address as dotted text for the active network, or null when there is no
 * active network or its type is neither mobile nor Wi-Fi.
 */
package app.stream

import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import java.net.Inet4Address
import java.net.NetworkInterface

internal fun localAddress(context: Context): String? {
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val info = cm.activeNetworkInfo

    return if (info != null) {
        when (info.type) {
            // On mobile, scans network interfaces whose names start with wlan and returns the
            // first IPv4 address found.
            ConnectivityManager.TYPE_MOBILE -> wlanAddress()
            ConnectivityManager.TYPE_WIFI -> wifiAddress(context)
            else -> null
        }
    } else null
}

private fun ipv4ToString(ipAddress: Int): String {
    return "${ipAddress and 0xFF}." +
            "${ipAddress shr 8 and 0xFF}." +
            "${ipAddress shr 16 and 0xFF}." +
            "${ipAddress shr 24 and 0xFF}"
}


private fun wlanAddress(): String? {
    val interfaces = NetworkInterface.getNetworkInterfaces()
    while (interfaces.hasMoreElements()) {
        interfaces.nextElement()
            .takeIf { it.name.startsWith("wlan") }
            ?.apply {
                val addresses = inetAddresses
                while (addresses.hasMoreElements()) {
                    val address = addresses.nextElement()
                    if (address is Inet4Address) {
                        return address.hostAddress
                    }
                }
            }
    }

    return null
}

private fun wifiAddress(context: Context): String? {
    val wifiManager =
        context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
    val connectionInfo = wifiManager?.connectionInfo
    // Null when the Wi-Fi service or its connection info is unavailable.
    return connectionInfo?.ipAddress?.let {
        ipv4ToString(it)
    }
}
