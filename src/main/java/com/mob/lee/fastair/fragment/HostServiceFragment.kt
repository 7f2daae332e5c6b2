/*
 * Controls HostService from a screen. initViews binds to the service, and once bound it observes
 * the service's running value to relabel the state text and the action button. The same button
 * stops the server when it runs and starts the service otherwise. The address shown is the
 * device's local address on port 9527.
 */
package com.mob.lee.fastair.fragment

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.widget.Button
import android.widget.TextView
import app.stream.localAddress
import binder.ServiceBinder
import com.mob.lee.fastair.R
import com.mob.lee.fastair.service.HostService
import ui.HostFragment

/**
 * Starts and stops HostService, and shows the server's address and whether it runs.
 */
class HostServiceFragment : HostFragment() {
    private var service: HostService? = null

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            service = (binder as? ServiceBinder<*>)?.service as? HostService
            // Observation starts only after binding; until then the screen shows the stopped state
            // set in initViews.
            service?.also { observe(it.running) { running -> showState(running) } }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            service = null
        }
    }

    override fun getLayoutId(): Int = R.layout.fragment_host_service

    override fun initViews() {
        showTitle(R.string.menu_host)
        view?.findViewById<TextView>(R.id.tv_host_address)?.text =
            "http://${localAddress(requireContext())}:9527"
        // Shown as stopped until the bound service reports otherwise.
        showState(false)
        view?.findViewById<Button>(R.id.btn_host_action)?.setOnClickListener {
            // An unbound service or a null value counts as not running, so the tap starts the
            // service.
            if (service?.running?.value == true) {
                service?.stopServer()
            } else {
                HostService.start(context)
            }
        }
        requireContext().bindService(Intent(context, HostService::class.java), connection, Context.BIND_AUTO_CREATE)
    }

    private fun showState(running: Boolean) {
        view?.findViewById<TextView>(R.id.tv_host_state)
            ?.setText(if (running) R.string.server_runing else R.string.host_stopped)
        view?.findViewById<Button>(R.id.btn_host_action)
            ?.setText(if (running) R.string.host_stop else R.string.host_start)
    }

    override fun onDestroyView() {
        // Unbinds before super.onDestroyView, while requireContext still has a context.
        requireContext().unbindService(connection)
        service = null
        super.onDestroyView()
    }
}
