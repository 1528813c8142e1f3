/*
 * Builds a scroll view holding one row: a title and description on the left and a switch on the
 * right. The switch starts from the boolean stored under AUTO_SAVE_KEY, false when absent, and its
 * listener writes every change back at once. A tap anywhere on the row toggles the switch through
 * that same listener.
 */
package com.zalrebex.project.screens.settings.more.settings

import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.zalrebex.project.R
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.services.impl.ZangiConfigurationService

/**
 * The chat settings, built in code: the switch that saves received photos and videos to the gallery on their own.
 * The setting is kept across sign-out (LoginManager carries "AUSTOSAVE_SETTINGS" over).
 */
class ChatSettingsFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val column = LinearLayout(context)
        column.orientation = LinearLayout.VERTICAL

        val row = LinearLayout(context)
        // Fixed ids from R.id let the row and the switch be found by id.
        row.id = R.id.chat_settings_auto_save_row
        row.orientation = LinearLayout.HORIZONTAL
        row.gravity = Gravity.CENTER_VERTICAL
        row.setPadding(getDp(16), getDp(12), getDp(16), getDp(12))
        // The ripple background gives the whole row press feedback, matching its click listener.
        row.setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)

        val texts = LinearLayout(context)
        texts.orientation = LinearLayout.VERTICAL
        texts.addView(text(R.string.chat_settings_auto_save_title, 16f, R.color.color_black_text_color))
        texts.addView(text(R.string.chat_settings_auto_save_description, 14f, R.color.color_black_sub_text_color))
        // Width 0 with weight 1 lets the two texts take all the width the switch leaves.
        row.addView(texts, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

        val switch = SwitchCompat(context)
        switch.id = R.id.chat_settings_auto_save_switch
        switch.isChecked = ZangiConfigurationService.getBoolean(AUTO_SAVE_KEY, false)
        // Saves on every change, whether it comes from the switch itself or from a row tap.
        switch.setOnCheckedChangeListener { _, isChecked -> ZangiConfigurationService.putBoolean(AUTO_SAVE_KEY, isChecked, true) }
        row.addView(switch)
        // toggle() flips the checked state and fires the listener above, so a row tap is saved
        // too.
        row.setOnClickListener { switch.toggle() }

        column.addView(row)
        val scroll = ScrollView(context)
        scroll.addView(column)
        return scroll
    }

    /**
     * Text size is set in sp, so it follows the user's font scale.
     */
    private fun text(textRes: Int, sizeSp: Float, colorRes: Int): TextView {
        val view = TextView(requireContext())
        view.setText(textRes)
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
        view.setTextColor(ContextCompat.getColor(requireContext(), colorRes))
        return view
    }

    private companion object {
        /**
         * The key must stay exactly this string: any other string finds no stored value and reads
         * as false.
         */
        const val AUTO_SAVE_KEY = "AUSTOSAVE_SETTINGS"
    }
}
