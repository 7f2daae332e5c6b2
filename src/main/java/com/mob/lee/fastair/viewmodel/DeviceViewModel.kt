/*
 * Tracks Wi-Fi Direct for the app's screens. attach wires a WifiP2pManager channel and a broadcast
 * receiver to an activity, and the receiver feeds peer lists into peers and group changes into
 * onConnectionChanged. When a group first forms, the WifiP2pInfo is kept, FileService is started
 * with connectArgs() and connectionState() emits true; when the group goes away, info is cleared
 * and false is emitted. prepareP2p asks for the needed permission before discovering, and
 * setDevice connects to a peer or leaves the group. attach must run before the other calls, since
 * context, manager, channel and the permission launcher stay null until then.
 */
package com.mob.lee.fastair.viewmodel

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pDeviceList
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.activity.ComponentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.mob.lee.fastair.R
import com.mob.lee.fastair.service.FileService
import ui.HostFragment

/**
 * The Wi-Fi Direct side of the app: peers found nearby, the connection to one of them, and the
 * FileService started once connected.
 */
class DeviceViewModel : ViewModel() {
    private var context: Context? = null
    private var manager: WifiP2pManager? = null
    private var channel: WifiP2pManager.Channel? = null
    // Set while a group is formed; null before any connection and after one drops.
    private var info: WifiP2pInfo? = null
    private val peers = MutableLiveData<List<WifiP2pDevice>>()
    private var connection = MutableLiveData<Boolean>()
    // Wi-Fi Direct needs a runtime permission; discovery starts once it is answered.
    private var permission: ActivityResultLauncher<String>? = null
    /**
     * The pending discovery call. prepareP2p sets it, and the permission result callback runs it
     * whatever the answer was.
     */
    private var discover: (() -> Unit)? = null

    fun attach(activity: ComponentActivity) {
        // The application context is kept instead of the activity, since a ViewModel outlives the
        // activity that attached it.
        context = activity.applicationContext
        // A drop already told is not told again to a recreated activity.
        if (false == connection.value) connection = MutableLiveData()
        manager = activity.getSystemService(Context.WIFI_P2P_SERVICE) as WifiP2pManager?
        channel = manager?.initialize(activity, activity.mainLooper, null)
        // registerForActivityResult must be called before the activity is started, so attach
        // belongs in the activity's onCreate.
        permission = activity.registerForActivityResult(ActivityResultContracts.RequestPermission()) { discover?.invoke() }
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                when (intent.action) {
                    WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION ->
                        intent.getParcelableExtra<WifiP2pDeviceList>(WifiP2pManager.EXTRA_P2P_DEVICE_LIST)?.let {
                            // Each peers-changed broadcast replaces the whole list instead of
                            // adding to it.
                            peers.value = it.deviceList.toList()
                        }

                    WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION ->
                        onConnectionChanged(intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO))
                }
            }
        }
        activity.registerReceiver(receiver, IntentFilter().apply {
            addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
        })
        // The receiver is unregistered when the activity that registered it is destroyed; a later
        // attach with a new activity registers a fresh one.
        activity.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                activity.unregisterReceiver(receiver)
            }
        })
    }

    private fun onConnectionChanged(newInfo: WifiP2pInfo?) {
        // Example: a broadcast with groupFormed true while info is already set changes nothing, so
        // FileService is started once per connection and true is emitted once.
        if (newInfo?.groupFormed == true) {
            if (info == null) {
                info = newInfo
                // connectArgs() reads info, so info must be assigned first for the host and owner
                // flag to reach FileService.
                context?.let { it.startService(Intent(it, FileService::class.java).putExtras(connectArgs())) }
                connection.value = true
            }
        } else if (info != null) {
            // Only a connection that existed can drop; the broadcast at start reports no group.
            info = null
            connection.value = false
        }
    }

    /** Starts peer discovery, which also lets nearby phones find this one. */
    fun prepareP2p(listener: WifiP2pManager.ActionListener) {
        discover = { manager?.discoverPeers(channel, listener) }
        // Android 13 (API 33) and later use NEARBY_WIFI_DEVICES for Wi-Fi Direct; older versions
        // need ACCESS_FINE_LOCATION.
        val name = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.NEARBY_WIFI_DEVICES else Manifest.permission.ACCESS_FINE_LOCATION
        // When context is null the let yields null, which never equals PERMISSION_GRANTED, so the
        // request branch is taken.
        if (PackageManager.PERMISSION_GRANTED == context?.let { ContextCompat.checkSelfPermission(it, name) }) {
            discover?.invoke()
        } else {
            permission?.launch(name)
        }
    }

    fun peers(): LiveData<List<WifiP2pDevice>> = peers

    fun connectionState(): LiveData<Boolean> = connection

    fun isConnected() = info != null

    /**
     * Without a connection, host is put as null and isOwner as false.
     */
    fun connectArgs() = Bundle().apply {
        putString("host", info?.groupOwnerAddress?.hostAddress)
        putBoolean("isOwner", info?.isGroupOwner == true)
    }

    fun withConnectNavigation(fragment: HostFragment, id: Int, args: Bundle.() -> Unit) {
        // Falls back to the discover screen when there is no connection, so a screen that needs a
        // peer is reached only while connected; args is applied on either route.
        fragment.navigation(if (isConnected()) id else R.id.discoverFragment, args)
    }

    /** Connects to device; null ends the connection by removing the group. */
    fun setDevice(device: WifiP2pDevice?) {
        if (device == null) {
            // With a null listener neither call reports success or failure here; the outcome
            // reaches this class through the connection broadcast handled in attach.
            manager?.removeGroup(channel, null)
        } else {
            manager?.connect(channel, WifiP2pConfig().apply { deviceAddress = device.deviceAddress }, null)
        }
    }
}
