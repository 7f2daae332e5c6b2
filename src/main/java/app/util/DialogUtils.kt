/*
 * Shows alert dialogs and short toasts. Both message overloads lead into the builder-block
 * overload, which applies the block to a new AlertDialog.Builder, shows the dialog and returns it
 * so a caller can dismiss it later.
 */
package app.util

import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog

object DialogUtils {
    fun show(context: Context, message: String): AlertDialog = show(context) {
        // A null listener on OK means a tap only closes the dialog.
        setMessage(message).setPositiveButton(android.R.string.ok, null)
    }

    fun show(context: Context, @StringRes message: Int): AlertDialog = show(context, context.getString(message))

    fun show(context: Context, block: AlertDialog.Builder.() -> Unit): AlertDialog =
        AlertDialog.Builder(context).apply(block).show()

    fun showToast(context: Context, @StringRes message: Int) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
}
