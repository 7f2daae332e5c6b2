/*
 * Picks a folder through PathPickViewModel, which keeps the current folder, its depth and the
 * folders listed in it. The list shows those folders, and a row of level labels is rebuilt from
 * depth each time it changes. A tap on a row enters that folder, and a tap on a label goes to its
 * level. Confirm hands this fragment to confirmSelection.
 */
package com.mob.lee.fastair.fragment

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mob.lee.fastair.R
import ui.HostFragment
import viewmodel.PathPickViewModel
import java.io.File

/**
 * Browses the folders of external storage: a tap on a folder enters it, a tap on one of the path's
 * levels above goes back up to it, and confirming keeps the folder shown.
 */
class PathPickFragment : HostFragment() {
    /**
     * Scoped to this fragment, so the folder and depth outlast a new view while the fragment
     * lives.
     */
    val viewModel: PathPickViewModel by viewModels()

    override fun getLayoutId(): Int = R.layout.fragment_path_pick

    override fun initViews() {
        showTitle(R.string.choose_path)
        val adapter = PathAdapter { viewModel.navigateTo(context, it) }
        view?.findViewById<RecyclerView>(R.id.pathPickList)?.let {
            it.layoutManager = LinearLayoutManager(requireContext())
            it.adapter = adapter
        }
        val levels = view?.findViewById<LinearLayout>(R.id.pathPickLevels)
        observe(viewModel.depth) { depth ->
            levels?.removeAllViews()
            // Labels are built from the current folder upwards: each pass labels dir, then steps
            // to its parent, inserting at index 0 so the top level ends up first. E.g. depth 2
            // with folder a/b/c adds c at level 2, then b at 1, then a at 0, reading a/ b/ c/.
            var dir = viewModel.currentDir
            for (level in depth downTo 0) {
                levels?.addView(TextView(requireContext()).apply {
                    text = "${dir?.name}/"
                    setPadding(8, 16, 8, 16)
                    // Each label holds its own level, so a tap goes back up to exactly that level.
                    setOnClickListener { viewModel.navigateTo(context, level = level) }
                }, 0)
                dir = dir?.parentFile
            }
        }
        observe(viewModel.paths) { adapter.submit(it) }
        view?.findViewById<View>(R.id.pathPickConfirm)?.setOnClickListener {
            viewModel.confirmSelection(this)
        }
        // The level kept from an earlier view stays; the first time it starts at external storage.
        viewModel.navigateTo(context, level = viewModel.depth.value)
    }

    class PathAdapter(private val onClick: (File) -> Unit) : RecyclerView.Adapter<PathAdapter.Holder>() {
        private val paths = ArrayList<File>()

        class Holder(view: View) : RecyclerView.ViewHolder(view) {
            val name: TextView = view.findViewById(R.id.pathName)
        }

        fun submit(list: List<File>?) {
            paths.clear()
            // A null list empties the adapter.
            list?.let { paths.addAll(it) }
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_path, parent, false))

        override fun getItemCount() = paths.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val path = paths[position]
            holder.name.text = path.name
            holder.itemView.setOnClickListener { onClick(path) }
        }
    }
}
