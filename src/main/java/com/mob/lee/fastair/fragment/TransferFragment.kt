/*
 * Shows file transfers in two modes, chosen by the "isHistory" argument. In live mode it starts
 * and binds FileService with DeviceViewModel's connection arguments. Each service event goes
 * through TransferViewModel.extractActiveItem, and any record it gives is added to TransferAdapter
 * or updated with that event. In history mode the list observes the stored records and offers a
 * context menu, whose rename item renames the file on disk, saves the new path and refreshes the
 * list. The loading view shows only in live mode while the list is empty.
 */
package com.mob.lee.fastair.fragment

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.media.FileRecord
import app.transfer.FileOpened
import app.transfer.TransferEvent
import app.transfer.TransferFailed
import app.transfer.TransferFinished
import app.transfer.TransferProgress
import app.util.DialogUtils
import binder.ServiceBinder
import com.mob.lee.fastair.R
import com.mob.lee.fastair.service.FileService
import com.mob.lee.fastair.view.ContentMenuRecyclerView
import com.mob.lee.fastair.viewmodel.DeviceViewModel
import ui.HostFragment
import viewmodel.TransferViewModel
import java.io.File

/**
 * transferFragment follows FileService's records as they go; historyFragment ("isHistory") lists
 * the records of the database. A long press on a row renames its file.
 */
class TransferFragment : HostFragment() {
    /**
     * Scoped to this fragment.
     */
    val viewModel: TransferViewModel by lazy {
        ViewModelProvider(this)[TransferViewModel::class.java]
    }
    /**
     * Kept by the fragment rather than the view, so live rows stay for as long as the fragment
     * instance lives.
     */
    val adapter = TransferAdapter()
    private var service: FileService? = null
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            service = (binder as? ServiceBinder<*>)?.service as? FileService
            // Replaces any earlier listener; an event for which extractActiveItem gives null is
            // dropped. showLoading after each update hides the loading view once the first row is
            // in.
            service?.listener = { state ->
                viewModel.extractActiveItem(state)?.let {
                    adapter.update(it, state)
                    showLoading()
                }
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            service = null
        }
    }

    /**
     * Read on each access; missing arguments or a missing key mean live mode.
     */
    private val isHistory: Boolean
        get() = arguments?.getBoolean("isHistory") ?: false

    override fun getLayoutId(): Int = R.layout.fragment_transfer

    override fun initViews() {
        showTitle(if (isHistory) R.string.menu_history else R.string.transfer)
        // Without the list view nothing else is set up, the service binding included.
        val list = view?.findViewById<ContentMenuRecyclerView>(R.id.transferList) ?: return
        list.layoutManager = LinearLayoutManager(requireContext())
        list.adapter = adapter
        if (isHistory) {
            registerForContextMenu(list)
            loadHistories()
        } else {
            // Starting it sends what was queued since it connected, or connects it again.
            val intent = Intent(requireContext(), FileService::class.java)
                .putExtras(ViewModelProvider(requireActivity())[DeviceViewModel::class.java].connectArgs())
            requireContext().startService(intent)
            requireContext().bindService(intent, connection, Context.BIND_AUTO_CREATE)
        }
        // Runs in both modes; in history mode it always hides the loading view.
        showLoading()
    }

    private fun showLoading() {
        view?.findViewById<View>(R.id.transferLoading)?.visibility =
            if (isHistory || 0 != adapter.itemCount) View.GONE else View.VISIBLE
    }

    private fun loadHistories() {
        // Each call adds another observer; a null data value is shown as an empty list.
        observe(viewModel.getHistories(context)) {
            adapter.submit(it.data ?: emptyList())
        }
    }

    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo?) {
        requireActivity().menuInflater.inflate(R.menu.menu_transfer, menu)
    }

    override fun onContextItemSelected(item: MenuItem): Boolean {
        // Only ContentMenuRecyclerView's menu info carries the row position; other items or menus
        // go to super.
        val info = item.menuInfo as? ContentMenuRecyclerView.RecyclerviewContentMenuInfo
        if (R.id.menu_rename != item.itemId || null == info) {
            return super.onContextItemSelected(item)
        }
        // The position indexes items directly; the record is the first of the pair.
        val record = adapter.items[info.position].first
        val input = EditText(requireContext())
        input.setText(record.fileName)
        DialogUtils.show(requireContext()) {
            setTitle(R.string.rename)
            setView(input)
            // The name is read when OK is pressed, not when the dialog opens.
            setPositiveButton(android.R.string.ok) { _, _ -> rename(record, input.text.toString()) }
            setNegativeButton(R.string.cancel, null)
        }
        return true
    }

    private fun rename(record: FileRecord, name: String) {
        // An empty name is ignored, and a failed disk rename leaves the record and the database
        // untouched.
        if (name.isEmpty()) {
            return
        }
        val file = File(record.path)
        // Stays in the same folder, e.g. /d/a.txt renamed to b.txt becomes /d/b.txt.
        val target = File(file.parentFile, name)
        if (!file.renameTo(target)) {
            return
        }
        // The path changes in memory only after the disk rename works, and viewModel.rename then
        // stores it.
        record.path = target.absolutePath
        observe(viewModel.rename(context, record)) {
            // History reloads from storage. Live mode only redraws, since the record changed above
            // is the same object held in items.
            if (isHistory) loadHistories() else adapter.notifyDataSetChanged()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Only live mode bound the service, so only live mode clears the listener and unbinds.
        if (!isHistory) {
            service?.listener = null
            requireContext().unbindService(connection)
        }
    }

    class TransferAdapter : RecyclerView.Adapter<TransferAdapter.Holder>() {
        val items = ArrayList<Pair<FileRecord, TransferEvent>>()

        fun submit(list: List<Pair<FileRecord, TransferEvent>>) {
            items.clear()
            items.addAll(list)
            notifyDataSetChanged()
        }

        /** A record already listed gets its new state in place; a new one is added at the end. */
        fun update(record: FileRecord, state: TransferEvent) {
            // Rows are matched by FileRecord equality.
            val index = items.indexOfFirst { it.first == record }
            if (index < 0) {
                items.add(Pair(record, state))
                // E.g. with two rows, a new record lands at index 2.
                notifyItemInserted(items.size - 1)
            } else {
                items[index] = Pair(record, state)
                notifyItemChanged(index)
            }
        }

        override fun getItemCount() = items.size

        override fun getItemId(position: Int) = items[position].first.id

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_transfer, parent, false))

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val (record, state) = items[position]
            holder.name.text = record.fileName
            when (state) {
                is FileOpened -> holder.progress.progress = 0
                is TransferProgress -> holder.progress.progress = (state.fraction * 100).toInt()
                is TransferFinished -> holder.progress.progress = 100
            }
            // Finished shows success and failed shows failure; any other event, such as opened or
            // progress, shows the in-transfer text.
            holder.state.setText(
                when (state) {
                    is TransferFinished -> R.string.transfer_success
                    is TransferFailed -> R.string.transfer_failed
                    else -> R.string.file_transfer
                }
            )
        }

        class Holder(view: View) : RecyclerView.ViewHolder(view) {
            val name: TextView = view.findViewById(R.id.transferName)
            val progress: ProgressBar = view.findViewById(R.id.transferProgress)
            val state: TextView = view.findViewById(R.id.transferState)

            init {
                // A long press opens the list's context menu.
                view.isLongClickable = true
            }
        }
    }
}
