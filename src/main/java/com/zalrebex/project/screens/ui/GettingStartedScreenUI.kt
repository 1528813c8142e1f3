/*
 * Wraps WhyZangiFragmentActivityUI, hides its close image, and passes its animation, pager,
 * indicator and the two buttons out through getters so the caller can wire them.
 */
package com.zalrebex.project.screens.ui

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import com.zalrebex.project.utils.ui.WhyZangiFragmentActivityUI

/** The getting-started pager: the tour's pager, animation and buttons, without its close icon. */
class GettingStartedScreenUI(context: Context, isTablet: Boolean) : FrameLayout(context) {
    private val pagerUI = WhyZangiFragmentActivityUI(context, isTablet)

    init {
        // The ?. skips the hiding when the tour layout has no close view.
        pagerUI.closeImageView?.visibility = View.GONE
        addView(pagerUI)
    }

    fun getAnimationView() = pagerUI.animationView

    fun getViewPager() = pagerUI.viewPager

    fun getPageIndicator() = pagerUI.pageIndicator

    fun getPreviewBtn() = pagerUI.previewBtn

    fun getNextBtn() = pagerUI.nextBtn
}
