/*
 * Builds the low data usage screen in code: a switch, then a description text. The switch's state
 * is read from storage when the view is made and written back on every change. Each change stores
 * the new state and clears the VoIP-blocking setting when the switch turns on. It then passes the
 * current network type to ProjectWrapperHolder.onNetChange.
 */
package com.zalrebex.project.screens.settings.more.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.zalrebex.project.R
import com.zalrebex.project.core.services.impl.StorageService
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.NetUtils
import com.zalrebex.project.core.wrapper.ProjectWrapperHolder
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.utils.paddedColumn

/**
 * Low data usage for calls: a switch kept in the setting [Constants.TURN_ON_LOW_BANDWIDTH_MODE]; turning it on turns
 * off VoIP-blocking bypass, and the call engine is told the connection again.
 */
class LowDataUsageFragment : BaseScreen() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        activity?.setTitle(R.string.low_bandwidch_mode_title)
        val context = requireContext()
        val root = paddedColumn(context)
        val switch = SwitchCompat(context)
        switch.id = R.id.low_data_usage_switch
        switch.setText(R.string.low_bandwidch_mode_title)
        // Set before the listener is attached, so the initial state writes nothing and does not
        // call onNetChange.
        switch.isChecked = StorageService.getBooleanSetting(Constants.TURN_ON_LOW_BANDWIDTH_MODE, false)
        switch.setOnCheckedChangeListener { _, isChecked ->
            StorageService.setSettings(Constants.TURN_ON_LOW_BANDWIDTH_MODE, isChecked.toString())
            // Turning the switch off leaves the VoIP-blocking setting as it is.
            if (isChecked) StorageService.setSettings(Constants.TURN_ON_VOIP_BLOCKING, false.toString())
            // Runs on every change, after the settings are written.
            ProjectWrapperHolder.onNetChange(NetUtils.getNetworkType().value)
        }
        root.addView(switch)
        val description = TextView(context)
        description.setText(R.string.low_bandwidch_mode_text)
        root.addView(description)
        return root
    }
}
