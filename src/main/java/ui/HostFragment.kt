/*
 * Gives each screen a shared lifecycle: onCreateView inflates the layout the subclass names, and
 * onViewCreated then calls initViews, so views exist when a screen looks them up. Helpers let
 * screens set the title on their own toolbar, observe LiveData tied to the view's lifetime, and
 * navigate with a bundle built by a lambda.
 */
package ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.navigation.fragment.NavHostFragment
import com.mob.lee.fastair.ContainerActivity
import com.mob.lee.fastair.R

/**
 * Base of every screen: inflates getLayoutId(), then lets the screen set up its views in initViews().
 */
abstract class HostFragment : Fragment() {
    abstract fun getLayoutId(): Int

    abstract fun initViews()

    open fun getMenuResId() = -1

    open fun getFallbackLayoutId() = -1

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(getLayoutId(), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
    }

    fun containerActivity(): ContainerActivity? = activity as? ContainerActivity

    /** Each screen holds its own toolbar, with the id toolbar. */
    fun showTitle(@StringRes res: Int) {
        view?.findViewById<Toolbar>(R.id.toolbar)?.setTitle(res)
    }

    fun <T> observe(data: LiveData<T>, block: (T) -> Unit) {
        // viewLifecycleOwner stops delivery once the view is destroyed, so block does not run
        // against a dead view; observe must be called only while a view exists, since
        // viewLifecycleOwner throws otherwise.
        data.observe(viewLifecycleOwner) { block(it) }
    }

    fun navigation(id: Int, args: Bundle.() -> Unit = {}) {
        NavHostFragment.findNavController(this).navigate(id, Bundle().apply(args))
    }
}
