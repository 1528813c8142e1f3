/*
 * Builds a radio group from two parallel string arrays, names and codes, checking the button whose
 * code matches the stored language or, when none is stored, the device language. Choosing another
 * button saves its code, sets the default Locale and the locale of both the application's and the
 * activity's resources, then recreates the activity so its screens load their texts again in the
 * new language.
 */
package com.zalrebex.project.screens.settings.more.settings

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import com.zalrebex.project.R
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.screens.BaseScreen
import java.util.Locale
import com.zalrebex.project.core.getDp

/** The app's language: the choice is kept in the setting [Constants.LANGUAGE_CODE] and applied to the app's screens. */
class ChooseLanguageFragment : BaseScreen() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        activity?.setTitle(R.string.zangi_language)
        val names = resources.getStringArray(R.array.language_names)
        val codes = resources.getStringArray(R.array.language_codes)
        // Falls back to the device language code; if no entry of codes matches, no button starts
        // checked.
        val current = ZangiConfigurationService.getString(Constants.LANGUAGE_CODE, Locale.getDefault().language)
        val padding = 16.getDp()
        val group = RadioGroup(requireContext())
        group.setPadding(padding, padding, padding, padding)
        // Both arrays are walked by the indices of names, so codes must have at least as many
        // entries.
        for (i in names.indices) {
            val button = RadioButton(requireContext())
            // Generated ids are unique, so check() and the listener can tell the buttons apart.
            button.id = View.generateViewId()
            button.text = names[i]
            button.tag = codes[i]
            group.addView(button)
            // Checked before the listener is attached below, so the first selection neither saves
            // nor recreates.
            if (codes[i] == current) group.check(button.id)
        }
        group.setOnCheckedChangeListener { radioGroup, id ->
            val code = radioGroup.findViewById<View>(id).tag as String
            // Saved before the activity check, so the choice is kept even when the fragment is
            // already detached.
            ZangiConfigurationService.putString(Constants.LANGUAGE_CODE, code, true)
            val activity = activity ?: return@setOnCheckedChangeListener
            Locale.setDefault(Locale(code))
            // The application context and the activity each hold their own Resources, so both get
            // the new locale.
            for (res in listOf(activity.applicationContext.resources, activity.resources)) {
                val configuration = Configuration(res.configuration)
                configuration.setLocale(Locale(code))
                @Suppress("DEPRECATION")
                res.updateConfiguration(configuration, res.displayMetrics)
            }
            // Recreating builds the activity's views again with the updated resources.
            activity.recreate()
        }
        return group
    }
}
