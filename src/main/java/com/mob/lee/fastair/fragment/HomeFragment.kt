/*
 * Builds the home screen from three parts: a navigation drawer, a tabbed pager of content, and a
 * tool row whose buttons reverse, select, sort, delete and send the file records held in
 * HomeViewModel. initViews wires each view to handlers that call into that view model and into
 * DeviceViewModel. Both view models are scoped to the container activity, so other screens reading
 * them see the same selection and device. The floating button's icon and tint follow the
 * hasSelection LiveData through FabStyleUpdater, and the drawer's disconnect entry is re-titled
 * every time the drawer opens. Navigation arguments are filled by small function objects.
 */
package com.mob.lee.fastair.fragment

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.mob.lee.fastair.ContainerActivity
import com.mob.lee.fastair.R
import com.mob.lee.fastair.service.FileService
import com.mob.lee.fastair.viewmodel.DeviceViewModel
import adapter.ContentPagerAdapter
import adapter.DeviceListAdapter
import app.util.DialogUtils
import ui.HostFragment
import viewmodel.HomeViewModel

class HomeFragment : HostFragment(), NavigationView.OnNavigationItemSelectedListener {
    override fun getMenuResId() =
        -1

    override fun getLayoutId() =
        R.layout.fragment_home

    /**
     * Every lookup goes through view?, so any view that is absent leaves its own wiring out
     * without an error.
     */
    override fun initViews() {
        val drawer = view?.findViewById<DrawerLayout>(R.id.homeDrawer)
        val toolbar = view?.findViewById<Toolbar>(R.id.toolbar)
        val navigationView = view?.findViewById<NavigationView>(R.id.homeNavgation)
        val pager = view?.findViewById<ViewPager2>(R.id.homeContent)
        val tabs = view?.findViewById<TabLayout>(R.id.homeTabs)
        val operation = view?.findViewById<FloatingActionButton>(R.id.toolOperation)
        val swap = view?.findViewById<AppCompatTextView>(R.id.toolSwap)
        val all = view?.findViewById<AppCompatTextView>(R.id.toolAll)
        val sort = view?.findViewById<AppCompatTextView>(R.id.toolSort)
        val delete = view?.findViewById<AppCompatTextView>(R.id.toolDelete)
        // The !! throws if containerActivity() returns null, so this method must run while the
        // fragment is attached.
        val toggle = ActionBarDrawerToggle(
            containerActivity()!!, drawer, toolbar,
            R.string.toggle_open, R.string.toggle_close
        )
        toolbar?.title = getString(R.string.app_description)
        // syncState matches the toolbar indicator to the drawer's current state, and registering
        // the toggle as a listener keeps it animating while the drawer slides.
        toggle.syncState()
        drawer?.addDrawerListener(toggle)
        navigationView?.setNavigationItemSelectedListener(this)
        drawer?.addDrawerListener(DrawerMenuUpdater(navigationView, this))
        // Each new hasSelection value swaps the floating button between upload and download
        // styles.
        observe(fileViewModel.hasSelection, FabStyleUpdater(operation, this))
        // Sets the download icon up front, which is FabStyleUpdater's look when nothing is
        // selected.
        operation?.setImageDrawable(
            ContextCompat.getDrawable(
                containerActivity()!!,
                R.drawable.ic_action_file_download
            )
        )
        swap?.setOnClickListener {
            fileViewModel.reverseOrder()
            // The label is read after the reversal, so it names the order now in effect: des when
            // descending, aes when ascending.
            swap.setText(
                if (!fileViewModel.ascending) {
                    R.string.des
                } else {
                    R.string.aes
                }
            )
        }
        all?.setOnClickListener {
            fileViewModel.selectAll()
            // The label is chosen from the selection as it stands after selectAll. An empty
            // selection offers select all again, and anything else offers unselect all.
            all.setText(
                if (fileViewModel.selectedRecords().isEmpty()) {
                    R.string.select_all
                } else {
                    R.string.unselect_all
                }
            )
        }
        sort?.setOnClickListener {
            val menu = PopupMenu(containerActivity()!!, sort)
            menu.inflate(R.menu.menu_sort)
            // Returning true marks every click as handled, even for an id that matches none of the
            // three sort entries.
            menu.setOnMenuItemClickListener {
                when (it.itemId) {
                    R.id.menu_content_sort_byname -> fileViewModel.sortByName()
                    R.id.menu_content_sort_bytime -> fileViewModel.sortByDate()
                    R.id.menu_content_sort_bysize -> fileViewModel.sortBySize()
                }
                true
            }
            menu.show()
        }
        delete?.setOnClickListener {
            // Comparing against Boolean.TRUE makes a null LiveData value count as no selection,
            // which leads to the toast instead.
            if (java.lang.Boolean.TRUE == fileViewModel.hasSelection.value) {
                DialogUtils.show(containerActivity()!!) {
                    setTitle(R.string.delete_file_list)
                    val content = layoutInflater.inflate(
                        R.layout.recyclerview, null
                    ) as RecyclerView
                    // The dialog body is a list built by DeviceListAdapter from fileViewModel,
                    // shown so the user can confirm before deleting.
                    content.layoutManager = LinearLayoutManager(containerActivity())
                    content.adapter = DeviceListAdapter(fileViewModel)
                    setView(content)
                        .setPositiveButton(R.string.delete) { dialog, which ->
                            fileViewModel.deleteSelected(containerActivity())
                            // The selection is cleared on both buttons, so the dialog never leaves
                            // records selected.
                            fileViewModel.clearSelection()
                        }
                        .setNegativeButton(R.string.cancel) { dialog, which ->
                            fileViewModel.clearSelection()
                        }
                }
            } else {
                DialogUtils.showToast(containerActivity()!!, R.string.select_nothing)
            }
        }
        operation?.setOnClickListener {
            // With nothing selected, the button opens the transfer screen through the connection
            // check. Otherwise it writes the selected records, goes to beforeFragment on success,
            // and shows the failure message, or an empty one when msg is null.
            if (fileViewModel.selectedRecords().isEmpty()) {
                deviceViewModel.withConnectNavigation(this, R.id.transferFragment, TransferNavigation)
            } else {
                // Every click subscribes a new observer to the result of its own writeRecords
                // call.
                observe(fileViewModel.writeRecords(context)) {
                    if (it.isSuccess) {
                        navigation(R.id.beforeFragment)
                    } else {
                        DialogUtils.show(
                            containerActivity()!!, it.msg ?: ""
                        )
                    }
                }
            }
        }
        ContentPagerAdapter.setup(this, pager, tabs)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // All-files access is registered only on API level R (30) and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            fileViewModel.registerAllFilesAccess(this)
        }
        fileViewModel.attach(this)
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_host -> navigation(R.id.hostFragment)
            // The chat screen gets the connection arguments plus a target of the chat destination.
            R.id.menu_connect_chat -> deviceViewModel.withConnectNavigation(this, R.id.chatFragment) {
                putAll(deviceViewModel.connectArgs())
                putInt("target", R.id.chatFragment)
            }

            R.id.menu_setting -> navigation(R.id.settingFragment)
            R.id.menu_help -> navigation(
                R.id.textFragment,
                HelpNavigation
            )

            R.id.menu_about -> navigation(
                R.id.textFragment,
                AboutNavigation
            )

            R.id.menu_disconnet -> {
                // One menu entry does two jobs. When connected, it confirms, then stops
                // FileService and clears the device. When not connected, it opens discovery, which
                // matches the title set by DrawerMenuUpdater.
                if (deviceViewModel.isConnected()) {
                    DialogUtils.show(
                        containerActivity()!!) {
                            setMessage(R.string.disconnect_info)
                                .setPositiveButton(R.string.disconnect_now) { dialog, which ->
                                    containerActivity()?.stopService(
                                        Intent(
                                            context, FileService::class.java
                                        )
                                    )
                                    deviceViewModel.setDevice(null)
                                }
                                .setNegativeButton(R.string.cancel, null)
                        }
                } else {
                    navigation(R.id.discoverFragment)
                }
            }

            R.id.menu_history -> navigation(
                R.id.historyFragment,
                HistoryNavigation
            )

            R.id.menu_payment -> navigation(R.id.payFragment)
        }
        // The drawer closes after any item, including ids not listed above, and returning true
        // reports each one as handled.
        view?.findViewById<DrawerLayout>(R.id.homeDrawer)?.closeDrawer(Gravity.LEFT)
        return true
    }

    /**
     * Lazy and scoped to the activity. The first access must happen while containerActivity() is
     * non-null, or the !! throws.
     */
    val deviceViewModel by lazy {
        ViewModelProvider(containerActivity()!!).get(
            DeviceViewModel::class.java
        )
    }

    val fileViewModel by lazy {
        ViewModelProvider(containerActivity()!!).get(
            HomeViewModel::class.java
        )
    }

    /**
     * Puts the destination id into the bundle under "target", the same key the chat entry uses.
     */
    private object TransferNavigation : (Bundle) -> Unit {
        override fun invoke(args: Bundle) {
            args.putInt("target", R.id.transferFragment)
        }
    }

    /**
     * Help and about both open textFragment and differ only in "type": 0 for help, 1 for about.
     */
    private object HelpNavigation : (Bundle) -> Unit {
        override fun invoke(args: Bundle) {
            args.putInt("type", 0)
        }
    }

    private object AboutNavigation : (Bundle) -> Unit {
        override fun invoke(args: Bundle) {
            args.putInt("type", 1)
        }
    }

    /**
     * Marks the history screen's arguments with isHistory set to true.
     */
    private object HistoryNavigation : (Bundle) -> Unit {
        override fun invoke(args: Bundle) {
            args.putBoolean("isHistory", true)
        }
    }

    // Switches the disconnect menu entry between connect and disconnect.
    private class DrawerMenuUpdater(
        val navigationView: NavigationView?,
        val fragment: HomeFragment
    ) : DrawerLayout.SimpleDrawerListener() {
        /**
         * The title is re-read on each opening because the connection can change while the drawer
         * is closed.
         */
        override fun onDrawerOpened(drawerView: View) {
            super.onDrawerOpened(drawerView)
            val item = navigationView?.menu?.findItem(R.id.menu_disconnet)
            val title = if (fragment.deviceViewModel.isConnected()) {
                R.string.device_disconnect
            } else {
                R.string.device_connect
            }
            item?.setTitle(title)
        }
    }

    // Shows upload in red while files are selected, download otherwise.
    private class FabStyleUpdater(
        val button: FloatingActionButton?,
        val fragment: HomeFragment
    ) : (Boolean?) -> Unit {
        override fun invoke(selected: Boolean?) {
            // A null value falls to the else branch, just as false does, giving the download icon
            // with the accent tint.
            val style = if (java.lang.Boolean.TRUE == selected) {
                R.drawable.ic_action_file_upload to R.color.color_red
            } else {
                R.drawable.ic_action_file_download to R.color.colorAccent
            }
            // In the pair, first is the icon and second is the tint colour, both resolved from the
            // fragment's context.
            button?.setSupportBackgroundTintList(
                ColorStateList.valueOf(
                    ContextCompat.getColor(
                        fragment.requireContext(),
                        style.second
                    )
                )
            )
            button?.setImageDrawable(
                ContextCompat.getDrawable(fragment.containerActivity()!!, style.first)
            )
        }
    }
}
