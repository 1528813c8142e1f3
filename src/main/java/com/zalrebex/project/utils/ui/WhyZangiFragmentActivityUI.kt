/*
 * Builds a full-screen pager screen in which a ViewPager fills the frame, and a Lottie animation,
 * previous and next text buttons, a five-dot page indicator and a close image are drawn over it.
 * The pager is added first in init, so it sits beneath the overlays. onMeasure gives each overlay
 * a fixed dp size, and onLayout places them by hand: the animation is centred horizontally near
 * the top, the buttons and indicator share a 30dp strip 16dp above the bottom, and the close image
 * sits in the top-right corner. isTablet changes only the horizontal inset of the two buttons.
 */
package com.zalrebex.project.utils.ui

import android.content.Context
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager

import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.utils.ColorsManger
import com.zalrebex.project.utils.ProjectUtils
import com.zalrebex.project.utils.rd.PageIndicatorView
import com.zalrebex.project.utils.rd.animation.type.AnimationType

import res.ColorResources
import res.DrawableResources
import res.IdRes

/**
 * isTablet is read on every onLayout, so a change takes effect on the next layout pass.
 */
class WhyZangiFragmentActivityUI(context: Context, var isTablet: Boolean) :
    FrameLayout(context) {


    var viewPager: ViewPager? = null

    var previewBtn: TextView? = null
    var pageIndicator: PageIndicatorView? = null
    var nextBtn: TextView? = null
    var closeImageView: ImageView? = null
    var animationView: LottieAnimationView? = null
    var pageLiner: LinearLayout? = null

    init {
        createViewPager()
        createAnimationView()
        createPreviewBtn()
        createPageIndicator()
        createNextBtn()
        createCloseImageView()
    }

    fun createAnimationView() {
        animationView = LottieAnimationView(context).apply {
            // With looping off, each play of the animation runs once.
            loop(false)
        }
        addView(animationView)
    }

    fun createCloseImageView() {
        closeImageView = ImageView(context).apply {
            id = IdRes.close_button
        }
        closeImageView?.background = ContextCompat.getDrawable(context, DrawableResources.cancel_button)
        addView(closeImageView)
    }

    fun createNextBtn() {
        nextBtn = TextView(context).apply {
            id = IdRes.next_button_id
        }
        nextBtn?.setCompoundDrawablesWithIntrinsicBounds(0, 0, DrawableResources.ic_next, 0)
        nextBtn?.maxLines = 1
        nextBtn?.setTextColor(ContextCompat.getColor(context, ColorsManger.app_main_blue_color))
        nextBtn?.textSize = 16f
        addView(nextBtn)
    }


    fun createPageIndicator() {
        // The indicator is wrapped in a centred LinearLayout so that it sits in the middle of the
        // half-width strip that onMeasure gives the wrapper.
        pageLiner = LinearLayout(context)
        val layoutParams: LayoutParams =
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        layoutParams.gravity = Gravity.CENTER
        pageLiner?.gravity = Gravity.CENTER
        pageIndicator = PageIndicatorView(context).apply {
            id = IdRes.pager_indicator
        }
        pageIndicator?.setAnimationType(AnimationType.SLIDE)
        pageIndicator?.setDynamicCount(false)
        pageIndicator?.setInteractiveAnimation(true)
        pageIndicator?.setSelectedColor(ContextCompat.getColor(context, ColorsManger.app_main_blue_color))
        pageIndicator?.setUnselectedColor(ContextCompat.getColor(context, ColorResources.app_gray_4))
        pageIndicator?.setPadding(20)
        // The number of dots is fixed at five here.
        pageIndicator?.setCount(5)
        pageIndicator?.setRadius(3)
        pageLiner?.addView(pageIndicator)
        addView(pageLiner)
    }

    fun createPreviewBtn() {
        previewBtn = TextView(context).apply {
            id = IdRes.preview_button_id
        }
        previewBtn?.maxLines = 1
        previewBtn?.setTextColor(ContextCompat.getColor(context, ColorsManger.app_main_blue_color))
        previewBtn?.textSize = 16f
        previewBtn?.setCompoundDrawablesWithIntrinsicBounds(DrawableResources.ic_prev, 0, 0, 0)
        addView(previewBtn)
    }

    fun createViewPager() {
        viewPager = ViewPager(context).apply {
            id = IdRes.view_pager
        }
        addView(viewPager)
    }

    /**
     * Every overlay is measured against fixed dp sizes, while the pager takes the full height and
     * at most the full width.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        viewPager?.measure(
            MeasureSpec.makeMeasureSpec(
                width,
                MeasureSpec.AT_MOST
            ), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        )
        animationView?.measure(
            MeasureSpec.makeMeasureSpec(getDp(220), MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(getDp(220), MeasureSpec.EXACTLY)
        )
        // The buttons are at most 30dp wide when measured, but onLayout gives them a quarter of
        // the width minus an inset, so the laid-out box is wider than the measured one.
        previewBtn?.measure(
            MeasureSpec.makeMeasureSpec(getDp(30), MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(getDp(30), MeasureSpec.EXACTLY)
        )

        pageLiner?.measure(
            MeasureSpec.makeMeasureSpec(width / 2, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(getDp(30), MeasureSpec.EXACTLY)
        )

        nextBtn?.measure(
            MeasureSpec.makeMeasureSpec(getDp(30), MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(getDp(30), MeasureSpec.EXACTLY)
        )

        closeImageView?.measure(
            MeasureSpec.makeMeasureSpec(getDp(25), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(getDp(25), MeasureSpec.EXACTLY)
        )

        super.setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val bottomF = bottom - top
        val rightF = right - left
        viewPager?.layout(
            0,
            0,
            rightF / 1,
            bottomF / 1
        )

        // Centres the 220dp box. If rightF is 1080 and getDp(220) is 660, the left edge is (1080 -
        // 660) / 2 = 210, and in portrait with getDp(100) at 300 the top is 1080 / 2 - 300 = 240.
        val animationLeft = (rightF / 1 - getDp(220)) / 2
        var animationTop = 0
        // Only offset the animation vertically in portrait orientation
        if (rightF <= bottomF) {
            animationTop = rightF / 2 - getDp(100)
        }
        animationView?.layout(
            animationLeft,
            animationTop,
            animationLeft + getDp(220),
            animationTop + getDp(220)
        )


        // The width is split into quarters: the previous button fills the left quarter after a
        // left inset, the indicator takes the middle half, and the next button fills the right
        // quarter less a right inset. With rightF 1080 the indicator spans 270 to 810 and the next
        // button starts at 810. Tablets use a 60dp inset and other devices 10dp.
        if (isTablet) {
            // All three bottom controls share the band from bottomF - 46dp to bottomF - 16dp, 30dp
            // tall, the same height they were measured with.
            previewBtn?.layout(
                getDp(60),
                bottomF - getDp(46),
                rightF / 4,
                bottomF-getDp(16)
            )
            nextBtn?.layout(
                rightF / 4+rightF / 2,
                bottomF - getDp(46),
                rightF / 4 + rightF / 2 + rightF / 4 - getDp(60),
                bottomF-getDp(16)
            )
        }else{
            previewBtn?.layout(
                getDp(10),
                bottomF - getDp(46),
                rightF / 4,
                bottomF-getDp(16)
            )
            nextBtn?.layout(
                rightF / 4+rightF / 2,
                bottomF - getDp(46),
                rightF / 4 + rightF / 2 + rightF / 4 - getDp(10),
                bottomF-getDp(16)
            )
        }
        // The wrapper is laid out exactly as wide as the half width it was measured with, so its
        // centred indicator lines up with the middle of the screen.
        pageLiner?.layout(
            rightF / 4,
            bottomF - getDp(46),
            rightF / 2 + rightF / 4,
            bottomF-getDp(16)
        )

        // A 25dp square inset 16dp from the top and right edges, matching its exact measured size.
        closeImageView?.layout(
            rightF-getDp(25) - getDp(16),
            getDp(16),
            rightF-getDp(16),
            getDp(16) + getDp(25)
        )
    }
}
