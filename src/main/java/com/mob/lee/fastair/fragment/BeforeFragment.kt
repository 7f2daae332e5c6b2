/*
 * Screen that lists the pending records before a transfer. It lets the user select entries through
 * BeforeViewModel and starts the transfer from the action button. Once startTransfer emits, the
 * activity-scoped DeviceViewModel handles connecting and navigates to transferFragment.
 */
package com.mob.lee.fastair.fragment

import adapter.RecordAdapter
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mob.lee.fastair.R
import com.mob.lee.fastair.viewmodel.DeviceViewModel
import ui.HostFragment
import viewmodel.BeforeViewModel

class BeforeFragment : HostFragment() {
    /**
     * Scoped to this fragment, so the records and selection survive configuration changes but not
     * leaving the fragment.
     */
    val viewModel: BeforeViewModel by lazy {
        ViewModelProvider(this)[BeforeViewModel::class.java]
    }

    override fun getLayoutId(): Int = R.layout.before_fragment

    override fun initViews() {
        showTitle(R.string.wait_for_transport_file)
        val rv = view?.findViewById<RecyclerView>(R.id.rv_before_content)
        if (rv != null) {
            rv.layoutManager = LinearLayoutManager(containerActivity())
            // Each emission builds a fresh adapter and replaces the previous one. Taps are routed
            // into viewModel.select.
            observe(viewModel.loadRecords(containerActivity())) {
                val adapter = RecordAdapter {
                    viewModel.select(it)
                }
                adapter.submit(it.data)
                rv.adapter = adapter
            }
        }
        // Each click starts a new transfer observation. A null view means no listener is attached.
        view?.findViewById<View>(R.id.btn_before_action)?.setOnClickListener { v ->
            observe(viewModel.startTransfer(containerActivity())) {
                // containerActivity() must be non-null by now. Navigation passes transferFragment as
                // "target" in the arguments.
                ViewModelProvider(containerActivity()!!)[DeviceViewModel::class.java]
                    .withConnectNavigation(this, R.id.transferFragment) {
                        putInt("target", R.id.transferFragment)
                    }
            }
        }
    }
}
