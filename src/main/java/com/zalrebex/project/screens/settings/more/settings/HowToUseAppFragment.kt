package com.zalrebex.project.screens.settings.more.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zalrebex.project.screens.BaseScreen

/**
 * The "how to use the app" screen of the More tab: shows HowToUseAppScreen.
 */
class HowToUseAppFragment : BaseScreen() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return HowToUseAppScreen(requireContext())
    }
}
