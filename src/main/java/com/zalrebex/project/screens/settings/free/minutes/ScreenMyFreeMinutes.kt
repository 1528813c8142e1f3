package com.zalrebex.project.screens.settings.free.minutes

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zalrebex.project.screens.BaseScreen
import resources.ResourceStrings
import com.zalrebex.project.screens.utils.textPage

/** The user's free call minutes; none are given without a purchase. */
class ScreenMyFreeMinutes : BaseScreen() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val text = textPage(requireContext())
        text.text = getString(ResourceStrings.credit_free_minutes_text, "0")
        return text
    }
}
