/*
 * Builds a switch and a phone number field from the stored settings. Each switch change is written
 * to ZangiConfigurationService at once and enables or disables the field. The field's text is
 * written only in onPause, trimmed, so the stored number changes only when the screen pauses.
 */
package com.zalrebex.project.screens.settings.roaming

import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.widget.SwitchCompat
import com.zalrebex.project.R
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.utils.paddedColumn

/**
 * Call forwarding: a switch and the number calls go to while it is on, kept in the settings
 * [CALL_FORWARDING_ENABLE] and [CALL_FORWARDING_NUMBER] (the number is saved when the screen closes).
 */
class ScreenMyRoamings : BaseScreen() {
    private var numberView: EditText? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        activity?.setTitle(R.string.my_free_Roamings)
        val context = requireContext()
        val root = paddedColumn(context)
        val switch = SwitchCompat(context)
        switch.id = R.id.call_forwarding_switch
        switch.setText(R.string.call_forwarding_switch)
        // On first use the switch defaults to off and the number to empty.
        switch.isChecked = ZangiConfigurationService.getBoolean(CALL_FORWARDING_ENABLE, false)
        root.addView(switch)
        val number = EditText(context)
        number.id = R.id.call_forwarding_number
        number.setHint(R.string.dialer_number_hint)
        number.inputType = InputType.TYPE_CLASS_PHONE
        number.setText(ZangiConfigurationService.getString(CALL_FORWARDING_NUMBER, ""))
        // The field starts enabled only when forwarding is on.
        number.isEnabled = switch.isChecked
        root.addView(number)
        switch.setOnCheckedChangeListener { _, isChecked ->
            ZangiConfigurationService.putBoolean(CALL_FORWARDING_ENABLE, isChecked, true)
            number.isEnabled = isChecked
        }
        // Kept so onPause can read the text after onCreateView.
        numberView = number
        return root
    }

    override fun onPause() {
        super.onPause()
        // Nothing is saved if the view was never built; spaces at both ends are dropped.
        numberView?.let { ZangiConfigurationService.putString(CALL_FORWARDING_NUMBER, it.text.toString().trim(), true) }
    }

    companion object {
        const val CALL_FORWARDING_ENABLE = "com.vrmessaging.vrapp.CALL_FORWARDING_ENABLE"
        const val CALL_FORWARDING_NUMBER = "com.vrmessaging.vrapp.CALL_FORWARDING_NUMBER"
    }
}
