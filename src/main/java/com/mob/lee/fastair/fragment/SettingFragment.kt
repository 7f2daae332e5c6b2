package com.mob.lee.fastair.fragment

import android.os.Bundle
import android.os.Environment
import androidx.navigation.fragment.NavHostFragment
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.mob.lee.fastair.R

/** The download folder in force, which opens the path picker. */
class SettingFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.preferences, rootKey)
        findPreference<Preference>(getString(R.string.key_default_download))?.setOnPreferenceClickListener {
            NavHostFragment.findNavController(this).navigate(R.id.pathPickFragment)
            true
        }
    }

    override fun onResume() {
        super.onResume()
        // Read again on each return, so a folder chosen in the picker shows at once.
        val key = getString(R.string.key_default_download)
        findPreference<Preference>(key)?.summary = preferenceManager.sharedPreferences.getString(key,
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).absolutePath)
    }
}
