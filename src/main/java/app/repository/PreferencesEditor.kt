/*
 * Applies a caller's edits to SharedPreferences and commits them synchronously; null preferences
 * make the call do nothing.
 */
package app.repository

import android.content.SharedPreferences

class PreferencesEditor {
    fun edit(preferences: SharedPreferences?, action: (SharedPreferences.Editor) -> Unit) {
        if (preferences == null) {
            return
        }
        val edit = preferences.edit() ?: return
        action(edit)
        edit.commit()
    }
}
