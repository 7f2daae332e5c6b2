package com.mob.lee.fastair.fragment

import android.widget.TextView
import com.mob.lee.fastair.R
import ui.HostFragment

/** One text screen: "type" 0 shows help, 1 about, and 2 (payFragment's default) the payment text. */
class TextFragment : HostFragment() {
    override fun getLayoutId(): Int = R.layout.fragment_text

    override fun initViews() {
        val (title, text) = when (arguments?.getInt("type")) {
            0 -> R.string.menu_help to R.string.help_content
            1 -> R.string.menu_about to R.string.about_content
            else -> R.string.menu_payment to R.string.pay_content
        }
        showTitle(title)
        view?.findViewById<TextView>(R.id.textContent)?.setText(text)
    }
}
