/*
 * Builds one switch per setting key in a padded column; each switch starts from the stored boolean
 * and writes the new value back as soon as it is toggled.
 */
package com.zalrebex.project.screens.settings.more.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.SwitchCompat
import com.zalrebex.project.core.services.impl.StorageService
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.utils.paddedColumn

/** A debug screen: switches for the call settings kept in [Constants.TURN_ON_VOIP_BLOCKING] and [Constants.TURN_ON_LOW_BANDWIDTH_MODE]. */
class AppFunctionalitySwitcher : BaseScreen() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val root = paddedColumn(context)
        for (key in listOf(Constants.TURN_ON_VOIP_BLOCKING, Constants.TURN_ON_LOW_BANDWIDTH_MODE)) {
            val switch = SwitchCompat(context)
            // The label is the part of the key after its last dot; a key with no dot is shown
            // whole.
            switch.text = key.substringAfterLast('.')
            // A setting that was never stored reads as false, so on a fresh install both switches
            // start off.
            switch.isChecked = StorageService.getBooleanSetting(key, false)
            // Written as the string "true" or "false" through setSettings and read back with
            // getBooleanSetting.
            switch.setOnCheckedChangeListener { _, isChecked -> StorageService.setSettings(key, isChecked.toString()) }
            root.addView(switch)
        }
        return root
    }
}
