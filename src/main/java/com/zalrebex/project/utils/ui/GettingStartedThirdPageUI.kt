/*
 * Builds the third getting-started page as a FrameLayout that stacks a page title, a hidden
 * subtitle, an info paragraph and a learn-more text button vertically, placing each child by hand
 * rather than through layout params. onMeasure wraps the title and info text with StaticLayout to
 * find their heights and stores them in TITLE_TEXT_WIGTH and INFO_TEXT_WIGTH. onLayout then reads
 * those fields and PARENT_TOP_MARGIN to compute every child's top. The fields carry state from the
 * measure pass to the layout pass, so a layout that runs without a prior measure uses the initial
 * defaults.
 */
package com.zalrebex.project.utils.ui

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.text.Layout
import android.text.StaticLayout
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat

import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.utils.ColorsManger

import res.IdRes
import res.ResourceStrings
import res.StyleResources

class GettingStartedThirdPageUI(context: Context): FrameLayout(context) {

    /**
     * Children are created once in init and are never set back to null, which onMeasure relies on
     * through its !! calls.
     */
    var pageTitleTextView: TextView? = null
    var titleTextView: TextView? = null
    var infoTextView: TextView? = null
    var learnMoreButton: TextView? = null

    /**
     * Top of the whole stack, recomputed on every onLayout from the current orientation.
     */
    var PARENT_TOP_MARGIN = getDp(0)
    /**
     * Height in pixels reserved for the info text, rewritten on every onMeasure and read by
     * onLayout.
     */
    var INFO_TEXT_WIGTH = getDp(100)
    /**
     * Height in pixels reserved for the page title, rewritten on every onMeasure and read by
     * onLayout.
     */
    var TITLE_TEXT_WIGTH = getDp(50)

    /**
     * Lays out the view's full text at the given width to find how tall it is once wrapped;
     * onMeasure reads only the resulting height. Returns null only when the view is null.
     */
    private fun createLayout(width: Int, text: TextView?): StaticLayout? {
        text?:return null
        // API 23 and above use the builder; older releases use the constructor with normal
        // alignment, line spacing multiplier 1.0, no extra spacing and no font padding.
        val layout =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) StaticLayout.Builder.obtain(
                text.text,
                0,
                text.text.length,
                text.paint,
                width
            ).build() else StaticLayout(
                text.text,
                0,
                text.text.length,
                text.paint,
                width,
                Layout.Alignment.ALIGN_NORMAL,
                1.0f,
                0.0f,
                false
            )
        return layout

    }

    /**
     * The order of the create calls sets the order of addView, so later children are drawn over
     * earlier ones; positions do not depend on it, since onLayout places each view through its
     * field.
     */
    init {
        setBackgroundColor(ContextCompat.getColor(context, ColorsManger.background_color))
        createPageTitleTextView()
        createTitleTextView()
        createInfoTextView()
        createLearnMoreBtn()
    }

    fun createInfoTextView() {
        infoTextView = TextView(context).apply {
            id = IdRes.main_text
        }
        infoTextView?.gravity = Gravity.CENTER
        infoTextView?.text = context.resources.getString(ResourceStrings.getting_started_third_text)
        infoTextView?.setTextColor(ContextCompat.getColor(context, ColorsManger.color_black_text_color))
        infoTextView?.maxLines = 4
        addView(infoTextView)
    }

    fun createLearnMoreBtn() {
        learnMoreButton = TextView(context).apply {
            id = IdRes.learn_more_button
        }
        learnMoreButton?.gravity = Gravity.CENTER
        learnMoreButton?.text = context.resources.getString(ResourceStrings.learn_more_button)
        learnMoreButton?.setTextColor(ContextCompat.getColor(context, ColorsManger.app_main_blue_color))
        addView(learnMoreButton)
    }

    fun createPageTitleTextView() {
        pageTitleTextView = TextView(context).apply {
            id = IdRes.page_title
        }
        pageTitleTextView!!.gravity = Gravity.CENTER
        pageTitleTextView!!.typeface = Typeface.DEFAULT_BOLD
        TextViewCompat.setTextAppearance(
            pageTitleTextView!!,
            StyleResources.GettingStartedTitleSemiBold
        )
        pageTitleTextView?.text = context.resources.getString(ResourceStrings.getting_started_third_page_title)
        addView(pageTitleTextView)
    }

    fun createTitleTextView() {
        titleTextView = TextView(context).apply {
            id = IdRes.title_text
        }
        titleTextView?.gravity = Gravity.CENTER
        titleTextView?.typeface = Typeface.DEFAULT_BOLD
        TextViewCompat.setTextAppearance(
            titleTextView!!,
            StyleResources.GettingStartedSubtitleSemiBold
        )
        titleTextView?.text = context.resources.getString(ResourceStrings.getting_started_third_title)
        // The subtitle starts hidden, but onLayout still reserves its 50dp plus a 16dp gap, so the
        // info text stays in the same place when the subtitle is shown.
        titleTextView?.visibility = View.GONE
        addView(titleTextView)
    }

    /**
     * Every child gets EXACTLY specs, so the children's own wrap-content sizing is overridden and
     * the sizes chosen here are final.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)
        // Text is wrapped 32dp narrower than the page, and the same width is passed to measure, so
        // the StaticLayout height matches the lines the view will draw.
        val width = widthSize - getDp(32)
        val pageTitleLayout = createLayout(width, pageTitleTextView!!)
        // With a non-null view createLayout returns a layout, so the 50dp fallback applies only on
        // a null result.
        TITLE_TEXT_WIGTH = pageTitleLayout?.height ?: getDp(50)
        pageTitleTextView?.measure(
            MeasureSpec.makeMeasureSpec(
                widthSize - getDp(32),
                MeasureSpec.EXACTLY
            ),
            MeasureSpec.makeMeasureSpec(TITLE_TEXT_WIGTH, MeasureSpec.EXACTLY)
        )

        titleTextView?.measure(
            MeasureSpec.makeMeasureSpec(
                widthSize,
                MeasureSpec.EXACTLY
            ),
            MeasureSpec.makeMeasureSpec(getDp(50), MeasureSpec.EXACTLY)
        )

        val infoTextWidth = widthSize - getDp(32)
        val infoTextLayout = createLayout(infoTextWidth, infoTextView!!)
        INFO_TEXT_WIGTH = infoTextLayout?.height ?: getDp(100)
        infoTextView?.measure(
            MeasureSpec.makeMeasureSpec(
                widthSize - getDp(32),
                MeasureSpec.EXACTLY
            ),
            MeasureSpec.makeMeasureSpec(INFO_TEXT_WIGTH, MeasureSpec.EXACTLY)
        )

        learnMoreButton?.measure(
            MeasureSpec.makeMeasureSpec(
                widthSize,
                MeasureSpec.EXACTLY
            ),
            MeasureSpec.makeMeasureSpec(getDp(50), MeasureSpec.EXACTLY)
        )

        // Takes the spec sizes as given, whatever the spec mode, so the page fills the space its
        // parent offers.
        super.setMeasuredDimension(widthSize, heightSize)
    }


    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Wider than tall counts as landscape. In portrait, width 1080 with getDp(50) = 150 gives
        // a top of 690. In landscape, height 1080 with getDp(160) = 480 gives 60. A landscape
        // height under 320dp makes this negative.
        if ((right - left) > (bottom - top)) {
            PARENT_TOP_MARGIN = ((bottom - top) / 2 - getDp(160))
        } else {
            PARENT_TOP_MARGIN = (((right - left)) / 2 + getDp(50))
        }

        // Each top adds the previous child's bottom and a gap. With margin M, title height T and
        // info height I, the subtitle spans M+T+16dp to M+T+66dp, the info text starts at
        // M+T+82dp, and the button runs from M+T+I+118dp to M+T+I+168dp.
        pageTitleTextView?.layout(
            getDp(16),
            (PARENT_TOP_MARGIN),
            (right - left),
            (PARENT_TOP_MARGIN + TITLE_TEXT_WIGTH)
        )

        titleTextView?.layout(
            0,
            PARENT_TOP_MARGIN + TITLE_TEXT_WIGTH + getDp(16),
            right - left,
            PARENT_TOP_MARGIN + TITLE_TEXT_WIGTH + getDp(16) + getDp(50)
        )

        // The info box is laid out 16dp taller than the height it was measured with, which leaves
        // space under its last line.
        infoTextView?.layout(
            getDp(16),
            PARENT_TOP_MARGIN + TITLE_TEXT_WIGTH + getDp(16) + getDp(50) + getDp(16),
            right - left,
            PARENT_TOP_MARGIN + TITLE_TEXT_WIGTH + getDp(16) + getDp(50) + getDp(16) + INFO_TEXT_WIGTH + getDp(16)
        )

        // The extra 20dp here leaves a gap between the bottom of the info box and the button.
        learnMoreButton?.layout(
            0,
            PARENT_TOP_MARGIN + TITLE_TEXT_WIGTH + getDp(16) + getDp(50) + getDp(16)+ INFO_TEXT_WIGTH + getDp(20) + getDp(16),
            right - left,
            PARENT_TOP_MARGIN + TITLE_TEXT_WIGTH + getDp(16) + getDp(50) + getDp(16)+ INFO_TEXT_WIGTH + getDp(20) + getDp(50) + getDp(16)
        )
    }

}
