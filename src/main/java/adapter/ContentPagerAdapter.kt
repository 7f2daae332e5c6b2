/*
 * Builds a tab pager with one page per category from StorageDataSource. setup connects a
 * ViewPager2 to a TabLayout. It does nothing unless both views are given. It then installs this
 * adapter and attaches a TabLayoutMediator that titles each tab from the category at the same
 * position, so tab order and page order come from the same list.
 */
package adapter

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import app.repository.StorageDataSource
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.mob.lee.fastair.fragment.ContentPickFragment

/** One ContentPickFragment page per file category, titled by the category. */
class ContentPagerAdapter(fragment: Fragment) : FragmentStateAdapter(fragment) {
    /**
     * Read once, when the adapter is made; getItemCount and the tab titles both index this same
     * list, so a position names the same category in both.
     */
    private val categories = StorageDataSource.categories()

    override fun getItemCount() = categories.size

    override fun createFragment(position: Int): Fragment = ContentPickFragment().apply {
        // A page learns its category only by this index, e.g. the third page gets position 2.
        arguments = android.os.Bundle().apply { putInt("position", position) }
    }

    companion object {
        fun setup(fragment: Fragment, pager: ViewPager2?, tabs: TabLayout?) {
            pager ?: return
            tabs ?: return
            val adapter = ContentPagerAdapter(fragment)
            pager.adapter = adapter
            // The mediator needs the pager's adapter already set when attach is called, which is
            // why the adapter is assigned just above.
            TabLayoutMediator(tabs, pager) { tab, position ->
                tab.setText(adapter.categories[position].title)
            }.attach()
        }
    }
}
