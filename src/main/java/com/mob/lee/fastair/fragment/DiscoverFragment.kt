/*
 * Finds and connects to Wi-Fi Direct peers through DeviceViewModel. The peer list feeds
 * PeerAdapter, and a tap on a row passes that device to setDevice. When the connection state turns
 * true, the screen either pops back or opens the "target" destination. That destination gets this
 * screen's own arguments plus the connection arguments, and this screen is removed from the back
 * stack.
 */
package com.mob.lee.fastair.fragment

import android.net.wifi.p2p.WifiP2pDevice
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavOptions
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mob.lee.fastair.R
import com.mob.lee.fastair.view.LoadView
import com.mob.lee.fastair.viewmodel.DeviceViewModel
import ui.HostFragment

/**
 * Lists the peers Wi-Fi Direct finds; a tap connects to one. Once connected, the destination in
 * "target" opens with the connection arguments, or the previous screen returns when there is none.
 */
class DiscoverFragment : HostFragment() {
    val deviceViewModel by lazy {
        // Scoped to containerActivity, so peers and connection arguments are shared with other
        // screens of that activity; !! throws when containerActivity gives null.
        ViewModelProvider(containerActivity()!!)[DeviceViewModel::class.java]
    }

    override fun getLayoutId(): Int = R.layout.fragment_discover

    override fun initViews() {
        showTitle(R.string.discover_devices)
        val load = view?.findViewById<LoadView>(R.id.discoverLoad)
        val adapter = PeerAdapter { deviceViewModel.setDevice(it) }
        view?.findViewById<RecyclerView>(R.id.discoverList)?.let {
            it.layoutManager = LinearLayoutManager(requireContext())
            it.adapter = adapter
        }
        // The search goes on while the screen is open; LoadView shows until a peer is found.
        observe(deviceViewModel.peers()) {
            adapter.submit(it)
            // E.g. an empty peer list shows the loading view, and one or more peers hide it.
            load?.visibility = if (it.isEmpty()) View.VISIBLE else View.GONE
        }
        observe(deviceViewModel.connectionState()) { connected ->
            if (!connected) return@observe
            // Missing arguments or a missing key both give 0, which means no target.
            val target = arguments?.getInt("target") ?: 0
            if (0 == target) {
                NavHostFragment.findNavController(this).popBackStack()
                return@observe
            }
            // Copies this screen's arguments, "target" included, then adds the connection
            // arguments, which overwrite any key of the same name.
            val args = Bundle(arguments).apply { putAll(deviceViewModel.connectArgs()) }
            NavHostFragment.findNavController(this).navigate(target, args,
                NavOptions.Builder().setPopUpTo(R.id.discoverFragment, true).build())
        }
    }

    class PeerAdapter(private val onClick: (WifiP2pDevice) -> Unit) : RecyclerView.Adapter<PeerAdapter.Holder>() {
        private val devices = ArrayList<WifiP2pDevice>()

        class Holder(view: View) : RecyclerView.ViewHolder(view) {
            val name: TextView = view.findViewById(R.id.deviceName)
            val address: TextView = view.findViewById(R.id.deviceAddress)
        }

        /**
         * Each emission replaces the whole list.
         */
        fun submit(list: List<WifiP2pDevice>) {
            devices.clear()
            devices.addAll(list)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_device, parent, false))

        override fun getItemCount() = devices.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val device = devices[position]
            holder.name.text = device.deviceName
            holder.address.text = device.deviceAddress
            // Each bind sets a new listener that holds the device of this row.
            holder.itemView.setOnClickListener { onClick(device) }
        }
    }
}
