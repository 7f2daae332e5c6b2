/*
 * Lists the file names of the records selected in HomeViewModel, one plain text row each. The
 * selection is copied into a list once, when the adapter is made, so later changes to the
 * selection do not show until a new adapter is created.
 */
package adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import viewmodel.HomeViewModel

/** The selected files, listed in the delete dialog. */
class DeviceListAdapter(homeViewModel: HomeViewModel) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val files = homeViewModel.selectedRecords().toList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false)
    ) {}

    override fun getItemCount() = files.size

    /**
     * The cast holds because the root of android.R.layout.simple_list_item_1 is a TextView.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder.itemView as TextView).text = files[position].fileName
    }
}
