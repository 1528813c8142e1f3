/*
 * Sets the title and returns a text page holding one fixed string; nothing is loaded or observed.
 */
package com.zalrebex.project.screens.settings.more.settings.howToUsePremium

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zalrebex.project.R
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.utils.textPage

/** How premium is used: what it unlocks and where. */
class HowToUsePremiumFragment : BaseScreen() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        activity?.setTitle(R.string.how_to_use_premium)
        // textPage builds the TextView that is the screen's whole view.
        val text = textPage(requireContext())
        text.setText(R.string.how_to_use_premium_text)
        return text
    }
}
