/*
 * Shows file records as rows and reports taps back to the caller. submit replaces the whole list,
 * and add appends one record only when the accepts gate allows it. A tap hands the record to
 * onClick and redraws only that row, so a state changed by onClick shows on its checkbox.
 */
package adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.media.FileRecord
import app.media.formatDate
import app.media.formatFileSize
import com.mob.lee.fastair.R

/**
 * Rows of files: name, size, date and whether the record is chosen (any state but 0). A record
 * added again moves to the end, so a re-emitted list keeps its new order without duplicates.
 */
class RecordAdapter(private val onClick: (FileRecord) -> Unit) : RecyclerView.Adapter<RecordAdapter.Holder>() {
    private val records = ArrayList<FileRecord>()
    /**
     * Gate checked by add only; submit ignores it. The default lets every record in.
     */
    var accepts: () -> Boolean = { true }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.recordName)
        val size: TextView = view.findViewById(R.id.recordSize)
        val date: TextView = view.findViewById(R.id.recordDate)
        val check: CheckBox = view.findViewById(R.id.recordCheck)
    }

    fun submit(list: List<FileRecord>?) {
        records.clear()
        // A null list leaves the adapter empty.
        list?.let { records.addAll(it) }
        notifyDataSetChanged()
    }

    fun add(record: FileRecord) {
        if (!accepts()) return
        // Matching goes by FileRecord equality: an equal record already listed leaves its old
        // place, e.g. [a, b, c] plus b gives [a, c, b]. When none is listed, remove changes
        // nothing.
        records.remove(record)
        records.add(record)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_record, parent, false))

    override fun getItemCount() = records.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val record = records[position]
        holder.name.text = record.fileName
        holder.size.text = record.size.formatFileSize(holder.itemView.context)
        holder.date.text = record.date.formatDate()
        // A state of 0 leaves the box unchecked; any other value, e.g. 1 or 2, checks it.
        holder.check.isChecked = record.state != 0
        holder.itemView.setOnClickListener {
            onClick(record)
            // The position is read when the tap happens rather than taken from the bind, since the
            // row may have moved since then. onClick runs first, so the redraw shows whatever
            // state it set.
            notifyItemChanged(holder.adapterPosition)
        }
    }
}
