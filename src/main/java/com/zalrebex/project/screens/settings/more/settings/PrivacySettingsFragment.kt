/*
 * Builds the privacy page in code as a vertical column of two text rows. Each row has 16 dp
 * padding on every side, 16 sp text and a ripple background. A row's click asks the screen service
 * to show another screen by its class, and this screen keeps no state of its own.
 */
package com.zalrebex.project.screens.settings.more.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.zalrebex.project.R
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.core.getDp
import com.zalrebex.project.screens.settings.passCode.LockPasswordFragment

/** The privacy settings: rows that open who may call the user (PrivacyStatusFragment) and the app lock (LockPasswordFragment). */
class PrivacySettingsFragment : BaseScreen() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        activity?.setTitle(R.string.privacy_settings)
        val context = requireContext()
        // Converted to pixels once and used for all four sides of both rows.
        val padding = 16.getDp()
        val root = LinearLayout(context)
        root.orientation = LinearLayout.VERTICAL
        val row = TextView(context)
        // Fixed ids from R.id let each row be found by id.
        row.id = R.id.privacy_who_can_call_row
        row.setPadding(padding, padding, padding, padding)
        row.textSize = 16f
        row.setText(R.string.privacy_who_can_call)
        row.setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)
        // Only the class is passed; no arguments go with the new screen.
        row.setOnClickListener { getScreenService().showFragment(PrivacyStatusFragment::class.java) }
        root.addView(row)
        val passCodeRow = TextView(context)
        passCodeRow.id = R.id.privacy_pass_code_row
        passCodeRow.setPadding(padding, padding, padding, padding)
        passCodeRow.textSize = 16f
        passCodeRow.setText(R.string.password_lock)
        passCodeRow.setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)
        // Same pattern as the first row, leading to the app lock settings.
        passCodeRow.setOnClickListener { getScreenService().showFragment(LockPasswordFragment::class.java) }
        root.addView(passCodeRow)
        return root
    }
}
