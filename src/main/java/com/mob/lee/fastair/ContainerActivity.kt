/*
 * Hosts the navigation container and routes app-wide events into it. Shared clip data from the
 * launch or a new intent is parsed by HomeViewModel and leads to beforeFragment. DeviceViewModel
 * prepares Wi-Fi P2P and reports failures as dialogs. A lost connection pops back to homeFragment.
 */
package com.mob.lee.fastair

import android.content.Intent
import android.net.wifi.p2p.WifiP2pManager
import android.os.Bundle
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import com.mob.lee.fastair.viewmodel.DeviceViewModel
import p2p.P2pErrors
import androidx.navigation.Navigation
import app.util.DialogUtils
import viewmodel.HomeViewModel

class ContainerActivity : AppCompatActivity() {

    /**
     * Only intents with clip data do anything. Each call adds another observer, and every emission
     * navigates to beforeFragment.
     */
    fun handleIntent(intent: Intent?) {
        intent?.clipData?.let {
            val homeViewModel: HomeViewModel by viewModels()
            homeViewModel.parseClipData(this, it).observe(this) {
                navController.navigate(R.id.beforeFragment)
            }
        }
    }

    /**
     * This is resolved on first use, which must come after setContentView so that the container
     * fragment exists.
     */
    val navController by lazy { Navigation.findNavController(this, R.id.containerFragment) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity)
        handleIntent(intent)

        val deviceViewModel: DeviceViewModel by viewModels()
        deviceViewModel.attach(this)
        deviceViewModel.prepareP2p(object : WifiP2pManager.ActionListener {
            override fun onSuccess() {}
            override fun onFailure(reason: Int) {
                // The numeric failure reason is turned into readable text before it is shown.
                DialogUtils.show(this@ContainerActivity, P2pErrors.describe(reason))
            }
        })

        deviceViewModel.connectionState().observe(this) {
            if (!it) {
                DialogUtils.show(this, R.string.disconnected)
                // With inclusive set to false, homeFragment stays on the stack and becomes the
                // visible destination.
                navController.popBackStack(R.id.homeFragment, false)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // An intent delivered to the existing instance is handled the same way as the launch
        // intent.
        handleIntent(intent)
    }
}
