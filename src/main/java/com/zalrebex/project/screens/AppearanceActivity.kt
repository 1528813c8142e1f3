/*
 * Builds a radio group in code with system, light and dark buttons. Their ids are fixed resources,
 * so the saved settings map back to a button. The first check is derived from the two settings.
 * Each change writes both settings and sets AppCompat's default night mode, keeping the two in
 * step.
 */
package com.zalrebex.project.screens

import android.os.Bundle
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.appcompat.app.AppCompatDelegate
import com.zalrebex.project.R
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.screens.sms.AppModeNotifierActivity
import com.zalrebex.project.core.getDp

/**
 * The app's colour mode: as the system, light or dark. The choice is kept in the settings "SYSTEM_COLOR_ENABLE" and
 * "DARK_MODE_ENABLE" and applied at once.
 */
class AppearanceActivity : AppModeNotifierActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.appearance)
        val padding = 16.getDp()
        val group = RadioGroup(this)
        group.setPadding(padding, padding, padding, padding)
        val choices = intArrayOf(R.string.appearance_system, R.string.appearance_light, R.string.appearance_dark)
        val ids = intArrayOf(R.id.appearance_system, R.id.appearance_light, R.id.appearance_dark)
        for (i in choices.indices) {
            val button = RadioButton(this)
            button.id = ids[i]
            button.setText(choices[i])
            group.addView(button)
        }
        // System wins over dark: while SYSTEM_COLOR_ENABLE is true (its default), the system
        // button is checked whatever DARK_MODE_ENABLE says, and only false with true gives dark.
        val checked = when {
            ZangiConfigurationService.getBoolean("SYSTEM_COLOR_ENABLE", true) -> R.id.appearance_system
            ZangiConfigurationService.getBoolean("DARK_MODE_ENABLE", false) -> R.id.appearance_dark
            else -> R.id.appearance_light
        }
        // Checked before the listener is set, so the first check doesn't rewrite the settings or
        // the night mode.
        group.check(checked)
        group.setOnCheckedChangeListener { _, id ->
            ZangiConfigurationService.putBoolean("SYSTEM_COLOR_ENABLE", id == R.id.appearance_system, true)
            // Both flags are written on every change, so at most one is true; light stores false
            // for both.
            ZangiConfigurationService.putBoolean("DARK_MODE_ENABLE", id == R.id.appearance_dark, true)
            // Any id other than dark or light, the system button included, maps to following the
            // system.
            AppCompatDelegate.setDefaultNightMode(
                when (id) {
                    R.id.appearance_dark -> AppCompatDelegate.MODE_NIGHT_YES
                    R.id.appearance_light -> AppCompatDelegate.MODE_NIGHT_NO
                    else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
                }
            )
        }
        setContentView(group)
    }
}
