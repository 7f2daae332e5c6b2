/*
 * Shows pickable content in a list bound to the activity-scoped HomeViewModel. Taps toggle
 * selection, emitted items are appended, and loading starts on each resume using the "position"
 * argument.
 */
package com.mob.lee.fastair.fragment

import adapter.RecordAdapter
import androidx.activity.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mob.lee.fastair.R
import ui.HostFragment
import viewmodel.HomeViewModel

class ContentPickFragment : HostFragment() {
    override fun getLayoutId(): Int = R.layout.fragment_content_pick
    override fun getFallbackLayoutId(): Int = -1

    override fun initViews() {
        // Uses the activity's viewModels delegate, so every fragment of the container shares one
        // HomeViewModel.
        val viewModel: HomeViewModel by containerActivity()!!.viewModels()
        val adapter = RecordAdapter {
            viewModel.toggleSelection(it)
        }
        with(view?.findViewById<RecyclerView>(R.id.pickContent)) {
            this?.layoutManager = LinearLayoutManager(context)
            viewModel.bindList(this@ContentPickFragment, this, adapter)
        }
        observe(viewModel.items) {
            // Null emissions are ignored rather than passed to the adapter.
            if (it == null) return@observe
            adapter.add(it)
        }
    }

    override fun onResume() {
        super.onResume()
        val activityViewModel: HomeViewModel by containerActivity()!!.viewModels()
        view?.post {
            // Posting defers the load to a later main-thread message. The argument defaults to 0
            // when "position" is absent.
            activityViewModel.load(this, requireArguments().getInt("position", 0))
        }
    }
}
