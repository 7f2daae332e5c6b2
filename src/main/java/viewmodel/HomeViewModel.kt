/*
 * A view model for a tabbed file browser. It scans storage for the file records of one category
 * and streams each record into the shared `items` LiveData, while keeping the full list and the
 * user's selection in memory. The `load` method checks storage permissions and either starts the
 * scan or opens a dialog to ask for access. The launchers registered in `attach` and
 * `registerAllFilesAccess` pass their answers to the pending callback. Sorting, reversing,
 * select-all and deletion change `records` in place and then emit every record again. Selected
 * records and shared clip-data files can be saved to a database as queued transfers.
 */
package viewmodel

import android.Manifest
import android.content.ClipData
import android.content.Context
import android.os.Build
import android.os.Environment
import android.util.SparseArray
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.RecyclerView
import adapter.RecordAdapter
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.media.DataWrap
import app.media.FileRecord
import app.repository.DatabaseDataSource
import app.repository.StorageDataSource
import ui.HostFragment
import app.util.DialogUtils
import app.storage.FileStore
import com.mob.lee.fastair.R
import kotlinx.coroutines.channels.ReceiveChannel
import java.io.File

class HomeViewModel : BaseViewModel() {

    /**
     * Flipped only by `reverseOrder`. While it is true, the three sort methods use the descending
     * comparators; while it is false, they use the ascending ones.
     */
    var ascending = true
    /**
     * The channel of the scan in progress. `fetchRecords` cancels it before a new scan starts.
     */
    var fetchChannel: ReceiveChannel<FileRecord>? = null

    val items: MutableLiveData<FileRecord> = MutableLiveData()

    /**
     * True while at least one record is selected, except in `selectAll`, which sets it to whether
     * it selected everything.
     */
    val hasSelection: MutableLiveData<Boolean> = MutableLiveData()

    /**
     * The category of the latest `load`, which starts at -1. It is also the key of the shown tab's
     * adapter in `lists`.
     */
    var filterType = -1
        private set

    /**
     * The records of the current scan, in display order. Sorting and reversing change this list in
     * place.
     */
    val records = ArrayList<FileRecord>()

    /**
     * Records in this set carry state 1. `toggleSelection`, `selectAll` and `clearSelection` set
     * the state and the set membership together.
     */
    val selected = HashSet<FileRecord>()

    val repository by lazy { StorageDataSource() }

    val transferRepository by lazy { DatabaseDataSource() }

    /** The list of each category tab, by position. */
    private val lists = SparseArray<RecordAdapter>()

    /** Registers the runtime permission request; its answer goes to the waiting callback. */
    fun attach(fragment: HostFragment) {
        permissionLauncher = fragment.registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            pendingResult?.invoke(it)
        }
    }

    /** Registers the all-files access settings screen; on return the callback learns whether it is granted. */
    fun registerAllFilesAccess(fragment: HostFragment) {
        manageStorageLauncher = fragment.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            pendingResult?.invoke(Environment.isExternalStorageManager())
        }
    }

    /**
     * The lambda reads `filterType` each time it runs, so after `load` switches categories only
     * the tab whose position equals the new filter takes items. With no "position" argument, the
     * tab counts as position 0.
     */
    fun bindList(fragment: HostFragment, recyclerView: RecyclerView?, adapter: RecordAdapter) {
        val position = fragment.requireArguments().getInt("position", 0)
        recyclerView?.adapter = adapter
        // Every tab observes the same items: a list takes only those of its own category.
        adapter.accepts = { filterType == position }
        lists.put(position, adapter)
    }

    /**
     * Every selected record goes back to state 0. The list is then published again so that rows
     * drop their selected look.
     */
    fun clearSelection() {
        for (item in selected) {
            item.state = 0
        }
        selected.clear()
        hasSelection.value = false
        publishRecords()
    }

    /**
     * Returns the set itself, not a copy, so callers see later changes to it.
     */
    fun selectedRecords(): Set<FileRecord> {
        return selected
    }

    fun selectAll(): LiveData<FileRecord> {
        return launchInto(items) {
            // Works as a toggle: if nothing is selected, every record is selected; otherwise every
            // record is deselected. For example, with 2 of 5 selected, all 5 end up at state 0.
            val shouldSelectAll = selectedRecords().isEmpty()
            hasSelection.value = shouldSelectAll
            for (item in records) {
                if (shouldSelectAll) {
                    selected.add(item)
                    item.state = 1
                } else {
                    selected.remove(item)
                    item.state = 0
                }
                setSuccess(item)
            }
        }
    }

    /**
     * Reverses the current order and flips `ascending`, so the next sort uses the other direction.
     * After one reverse, `sortByName` sorts A to Z.
     */
    fun reverseOrder(): LiveData<FileRecord> {
        return launchInto(items) {
            ascending = !ascending
            records.reverse()
            for (file in records) {
                setSuccess(file)
            }
        }
    }

    fun publishRecords(): LiveData<FileRecord> {
        return launchInto(items) {
            // The shown list starts afresh, so records that left it leave the screen too.
            lists[filterType]?.submit(null)
            for (file in records) {
                setSuccess(file)
            }
        }
    }

    /**
     * For example, while `ascending` is true, names run from Z to A. This method does not change
     * the flag, so calling it again gives the same order.
     */
    fun sortByName() {
        launchInto(items) {
            if (ascending) {
                // With fewer than two records, the sort is skipped and the records are emitted
                // again unchanged.
                if (records.size > 1) {
                    records.sortWith(SortByNameDescComparator())
                }
            } else {
                if (records.size > 1) {
                    records.sortWith(SortByNameAscComparator())
                }
            }
            for (file in records) {
                setSuccess(file)
            }
        }
    }

    /**
     * Same pattern as `sortByName`, but by `date`: newest first while `ascending` is true.
     */
    fun sortByDate() {
        launchInto(items) {
            if (ascending) {
                if (records.size > 1) {
                    records.sortWith(SortByDateDescComparator())
                }
            } else {
                if (records.size > 1) {
                    records.sortWith(SortByDateAscComparator())
                }
            }
            for (file in records) {
                setSuccess(file)
            }
        }
    }

    /**
     * Same pattern, by `size`: largest first while `ascending` is true.
     */
    fun sortBySize() {
        launchInto(items) {
            if (ascending) {
                if (records.size > 1) {
                    records.sortWith(SortBySizeDescComparator())
                }
            } else {
                if (records.size > 1) {
                    records.sortWith(SortBySizeAscComparator())
                }
            }
            for (file in records) {
                setSuccess(file)
            }
        }
    }

    fun deleteSelected(context: Context?): LiveData<FileRecord> {
        return launchInto(items) {
            val iterator = selectedRecords().iterator()
            while (iterator.hasNext()) {
                val item = iterator.next()
                val result = repository.deleteRecord(context, item)
                // Only records whose deletion succeeded leave `records`; a failed delete keeps the
                // row.
                if (result) {
                    records.remove(item)
                }
            }
            // `publishRecords` starts its own job. It clears the shown tab before re-emitting, so
            // deleted rows disappear.
            publishRecords()
        }
    }

    fun toggleSelection(file: FileRecord) {
        // Only state 1 counts as selected. A record in state 0 or in queued state 2 becomes
        // selected.
        if (file.state == 1) {
            selected.remove(file)
            file.state = 0
        } else {
            selected.add(file)
            file.state = 1
        }
        hasSelection.value = selected.isNotEmpty()
    }

    fun load(fragment: HostFragment, filter: Int) {
        this.filterType = filter
        // Empties the tab of the new category before any permission check, so stale rows do not
        // stay while access is being asked for.
        lists[filter]?.submit(null)
        // Android 11+ needs all-files access before the storage can be scanned
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
            && !Environment.isExternalStorageManager()
        ) {
            // If the fragment has no container activity, no dialog is shown and no scan starts.
            fragment.containerActivity()?.apply {
                DialogUtils.show(this) {
                    setMessage(R.string.no_permission_to_scan)
                        .setPositiveButton(R.string.turn_on) { _, _ ->
                            requestSpecialPermission(
                                fragment,
                                Manifest.permission.MANAGE_EXTERNAL_STORAGE
                            ) { result: Boolean ->
                                if (!result) {
                                    DialogUtils.showToast(
                                        fragment.requireContext(),
                                        R.string.no_permission_to_scan
                                    )
                                }
                            }
                        }
                        .setNegativeButton(R.string.exit) { _, _ ->
                            fragment.containerActivity()?.finish()
                        }
                }
            }
        } else {
            // From here on, all-files access is already granted on Android 11 and later. The other
            // branch covers older versions, which ask for the runtime storage permission instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && Environment.isExternalStorageManager()
            ) {
                fetchRecords(fragment.context)
            } else {
                requestPermission(
                    fragment,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) { result: Boolean ->
                    if (result) {
                        fetchRecords(fragment.context)
                    } else {
                        DialogUtils.showToast(fragment.requireContext(), R.string.no_permission_to_scan)
                        // After a refusal, the user sees a toast and then a dialog. The dialog
                        // either opens the all-files settings screen or finishes the activity.
                        fragment.containerActivity()?.apply {
                            DialogUtils.show(this) {
                                setMessage(R.string.no_permission_to_scan)
                                    .setPositiveButton(R.string.turn_on) { _, _ ->
                                        requestManageStorage(fragment)
                                    }
                                    .setNegativeButton(R.string.exit) { _, _ ->
                                        fragment.containerActivity()?.finish()
                                    }
                            }
                        }
                    }
                }
            }
        }
    }

    fun fetchRecords(context: Context?): LiveData<FileRecord> {
        return launchInto(items) {
            // Cancelling before clearing stops an earlier scan from adding its records to the new
            // list.
            fetchChannel?.cancel()
            records.clear()
            val channel = repository.fetch(context, viewModelScope, filterType)
            fetchChannel = channel
            // The loop runs until the repository closes the channel. Each record is emitted before
            // it is appended, so the screen fills while the scan runs.
            for (file in channel) {
                setSuccess(file)
                records.add(file)
            }
        }
    }

    fun writeRecords(context: Context?): LiveData<DataWrap<String>> {
        return launch {
            transferRepository.withRecordDao(context) {
                val pending = selectedRecords()
                // mark the selection as queued while it is being saved
                for (file in pending) {
                    // The selected records are queued (state 2) while the save runs.
                    file.state = 2
                }
                it.save(pending)
                // After saving, the records return to state 0 and the selection is emptied.
                // `postValue` can be called from any thread.
                for (file in selected) {
                    file.state = 0
                }
                selected.clear()
                hasSelection.postValue(false)
                DataWrap.success("")
            }
        }
    }

    fun parseClipData(context: Context?, clipData: ClipData): LiveData<DataWrap<String>> {
        return launch {
            val list = ArrayList<FileRecord>()
            // Items whose path cannot be resolved, or every item when the context is null, are
            // skipped. The list is still saved even if it is empty.
            for (i in 0 until clipData.itemCount) {
                val item = clipData.getItemAt(i)
                val uri = item.uri
                val path = context?.let { FileStore.resolvePath(it, uri) }
                if (path != null) {
                    val file = File(path)
                    // The id is the moment of import; the item's index keeps the ids of items read
                    // within one millisecond apart. The record is queued (state 2).
                    list.add(FileRecord(System.currentTimeMillis() + i, file.length(), file.lastModified(), file.absolutePath, 2))
                }
            }
            transferRepository.withRecordDao(context) {
                it.save(list)
                DataWrap.success("")
            }
        }
    }

    /**
     * The Desc comparators swap their arguments instead of negating the result, so equal values
     * still compare as 0.
     */
    class SortByNameAscComparator : Comparator<FileRecord> {
        override fun compare(o1: FileRecord, o2: FileRecord): Int {
            return compareValues(o1.fileName, o2.fileName)
        }
    }

    class SortByNameDescComparator : Comparator<FileRecord> {
        override fun compare(o1: FileRecord, o2: FileRecord): Int {
            return compareValues(o2.fileName, o1.fileName)
        }
    }

    /**
     * Orders records by `date`, earliest first; `sortByDate` uses it while `ascending` is false.
     */
    class SortByDateAscComparator : Comparator<FileRecord> {
        override fun compare(o1: FileRecord, o2: FileRecord): Int {
            return compareValues(o1.date, o2.date)
        }
    }

    class SortByDateDescComparator : Comparator<FileRecord> {
        override fun compare(o1: FileRecord, o2: FileRecord): Int {
            return compareValues(o2.date, o1.date)
        }
    }

    class SortBySizeAscComparator : Comparator<FileRecord> {
        override fun compare(o1: FileRecord, o2: FileRecord): Int {
            return compareValues(o1.size, o2.size)
        }
    }

    /**
     * Orders records by `size`, largest first; `sortBySize` uses it while `ascending` is true.
     */
    class SortBySizeDescComparator : Comparator<FileRecord> {
        override fun compare(o1: FileRecord, o2: FileRecord): Int {
            return compareValues(o2.size, o1.size)
        }
    }

}
