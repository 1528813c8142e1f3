package com.zalrebex.project.screens

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

/** A screen whose content goes into one vertical main view that it builds in code. */
open class FragmentWithToolBar : BaseScreen() {
    private var mainView: LinearLayout? = null

    /** Whether the screen may be left by swiping it away. */
    var isBackScrollEnabled = false
        private set

    fun setBackScrollEnabled(enabled: Boolean) {
        isBackScrollEnabled = enabled
    }

    fun getMainView(): ViewGroup = mainView ?: LinearLayout(requireContext()).apply {
        orientation = LinearLayout.VERTICAL
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        mainView = this
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = getMainView()
}
