/*
 * Shows a fixed text page about credit, with no state, settings or network access.
 */
package com.zalrebex.project.screens.settings.more.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zalrebex.project.screens.BaseScreen
import resources.ResourceStrings
import com.zalrebex.project.screens.utils.textPage

/** What credit is and how it is bought and used. */
class AboutCreditFragment : BaseScreen() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // textPage supplies the page's text view; its text is set once here and never updated.
        val text = textPage(requireContext())
        text.setText(ResourceStrings.credit_about_text)
        return text
    }
}
