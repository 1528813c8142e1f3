/*
 * Builds the fourth getting-started page with the same four-child stack: a bold page title, a
 * hidden subtitle, an info paragraph limited to four lines and a blue learn-more label. The
 * constructor creates the children, and onMeasure measures the title and info text with
 * StaticLayout at the inset width, saving their heights in TITLE_TEXT_WIGTH and INFO_TEXT_WIGTH.
 * onLayout then stacks the children from PARENT_TOP_MARGIN using those saved heights, so each
 * layout pass depends on the measure pass before it. The page title string is loaded once into a
 * field, so both its TextView and the direction-aware StaticLayout builder read the same text.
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
import com.zalrebex.project.utils.color.ColorsManger
import resources.ColorResources
import resources.IdRes
import resources.ResourceStrings
import resources.StyleResources
import java.text.Bidi

class GettingStartedFourthPageUI(context: Context): FrameLayout(context) {
    var PARENT_TOP_MARGIN = 0.getDp()

    private var titleTextView: TextView? = null
    private var pageTitleTextView: TextView? = null
    private var infoTextView: TextView? = null
    private var learnMoreButton: TextView? = null
    /**
     * Set only by createTitleTextLayout. It keeps the layout for the last width that method was
     * given.
     */
    private var pageTitleTextLayout: StaticLayout? = null
    /**
     * Declared above the init block, so Kotlin has already loaded it when createPageTitleTextView
     * assigns it to the view. Moving it below init would leave it unset at that point.
     */
    private var pageTitleText = context.resources.getString(ResourceStrings.getting_started_fourth_page_title)

    /**
     * Measured info text height in pixels. onMeasure falls back to 100dp only when createLayout
     * returns null.
     */
    var INFO_TEXT_WIGTH = 100.getDp()
    /**
     * Measured page title height in pixels, with a 50dp fallback for the same case.
     */
    var TITLE_TEXT_WIGTH = 50.getDp()

    init {
        setBackgroundColor(ContextCompat.getColor(context, ColorsManger.background_color))
        createPageTitleTextView()
        createTitleTextView()
        createInfoTextView()
        createLearnMoreBtn()
    }

    private fun createInfoTextView() {
        infoTextView = TextView(context).apply {
            id = IdRes.main_text
        }
        infoTextView?.gravity = Gravity.CENTER
        infoTextView?.text = context.resources.getString(ResourceStrings.getting_started_fourth_text)
        infoTextView?.setTextColor(ContextCompat.getColor(context, ColorResources.color_black))
        infoTextView?.maxLines = 4

        addView(infoTextView)
    }

    /**
     * Wraps the view's current text with its own paint at the given width, using normal alignment
     * and no added spacing or padding, so the height shows how tall the wrapped text will be. It
     * returns null only for a null view, and API 23 and above use the builder.
     */
    private fun createLayout(width: Int, text: TextView?): StaticLayout? {
        if (text == null) return null
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StaticLayout.Builder.obtain(text.text, 0, text.text.length, text.paint, width).build()
        } else {
            StaticLayout(text.text, 0, text.text.length, text.paint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false)
        }
    }

    private fun createLearnMoreBtn() {
        learnMoreButton = TextView(context).apply {
            id = IdRes.learn_more_button
        }
        learnMoreButton?.gravity = Gravity.CENTER
        learnMoreButton?.text = context.resources.getString(ResourceStrings.learn_more_button)
        learnMoreButton?.setTextColor(ContextCompat.getColor(context, ColorsManger.app_main_blue_color))

        addView(learnMoreButton)
    }

    private fun createPageTitleTextView() {
        pageTitleTextView = TextView(context).apply {
            id = IdRes.page_title
        }
        pageTitleTextView?.gravity = Gravity.CENTER
        pageTitleTextView?.typeface = Typeface.DEFAULT_BOLD
        TextViewCompat.setTextAppearance(pageTitleTextView!!,StyleResources.GettingStartedTitleSemiBold)
        // Uses the stored field rather than reading the resource again, so this view and
        // pageTitleTextLayout share one string.
        pageTitleTextView?.text = pageTitleText


        addView(pageTitleTextView)
    }

    // Left-to-right titles keep normal alignment, right-to-left ones use the opposite alignment
    private fun createTitleTextLayout(width: Int) {
        // A baseLevel of 0 means a left-to-right paragraph. The default flag makes text with no
        // strong direction characters, such as digits only, count as left-to-right. Both branches
        // use the plain constructor on every API level.
        if (Bidi(pageTitleText, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT).baseLevel == 0) {
            pageTitleTextLayout = StaticLayout(pageTitleText, 0, pageTitleText.length, pageTitleTextView?.paint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false)
        } else {
            pageTitleTextLayout = StaticLayout(pageTitleText, 0, pageTitleText.length, pageTitleTextView?.paint, width, Layout.Alignment.ALIGN_OPPOSITE, 1.0f, 0.0f, false)
        }
    }

    private fun createTitleTextView() {
        titleTextView = TextView(context).apply {
            id = IdRes.title_text
        }
        titleTextView?.gravity = Gravity.CENTER
        titleTextView?.typeface = Typeface.DEFAULT_BOLD
        TextViewCompat.setTextAppearance(titleTextView!!, StyleResources.GettingStartedSubtitleSemiBold)
        titleTextView?.text = context.resources.getString(ResourceStrings.getting_started_fourth_title)
        // Although hidden, it still gets a 50dp slot and a 16dp gap in onLayout, so the info text
        // and button keep their places if it is shown.
        titleTextView?.visibility = View.GONE
        addView(titleTextView)
    }


    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val IMAGE_h = 256.getDp()
        val height = bottom - top
        val width = right - left
        // Top of the stack. For example, width 1920 and height 1080 is landscape and gives 540 -
        // 160dp, while portrait adds 50dp to half the width instead.
        PARENT_TOP_MARGIN = if (width > height) height / 2 - 160.getDp() else width / 2 + 50.getDp()

        pageTitleTextView?.let {
            val pageTitleLeft = 16.getDp()
            val pageTitleTop = PARENT_TOP_MARGIN
            // The height comes from the title's wrapped StaticLayout height saved in onMeasure,
            // not from a fixed size.
            it.layout(pageTitleLeft, pageTitleTop, width, pageTitleTop + TITLE_TEXT_WIGTH)
        }

        titleTextView?.let {
            val titleLeft = 0
            val titleTop = PARENT_TOP_MARGIN + TITLE_TEXT_WIGTH + 16.getDp()
            it.layout(titleLeft, titleTop, width, titleTop + 50.getDp())
        }

        infoTextView?.let {
            val infoLeft = 16.getDp()
            // The offset adds the title height, a 16dp gap, the 50dp subtitle slot and another
            // 16dp gap. The bottom adds 16dp beyond the measured text height.
            val infoTop = PARENT_TOP_MARGIN + TITLE_TEXT_WIGTH + 16.getDp() + 50.getDp() + 16.getDp()
            it.layout(infoLeft, infoTop, width, infoTop + INFO_TEXT_WIGTH + 16.getDp())
        }

        learnMoreButton?.let {
            val learnMoreLeft = 0
            // Adds the info height plus 20dp and 16dp to the info top, which puts the label 20dp
            // below the info view's bottom edge.
            val learnMoreTop = PARENT_TOP_MARGIN + TITLE_TEXT_WIGTH + 16.getDp() + 50.getDp() + 16.getDp() + INFO_TEXT_WIGTH + 20.getDp() + 16.getDp()
            it.layout(learnMoreLeft, learnMoreTop, width, learnMoreTop + 50.getDp())
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Spec sizes are used whatever their mode and passed unchanged to setMeasuredDimension, so
        // the page takes all the space it is offered.
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)

        // Inset by 16dp on each side, hence width minus 32dp. The !! relies on init having created
        // the view.
        val pageTitleLayout = createLayout(width - 32.getDp(), pageTitleTextView!!)
        TITLE_TEXT_WIGTH = pageTitleLayout?.height ?: 50.getDp()

        pageTitleTextView?.measure(
            MeasureSpec.makeMeasureSpec(width - 32.getDp(), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(TITLE_TEXT_WIGTH, MeasureSpec.EXACTLY)
        )

        titleTextView?.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(50.getDp(), MeasureSpec.EXACTLY))

        // This height counts every wrapped line, because the StaticLayout is built without the
        // view's four-line limit.
        val infoTextLayout = createLayout(width - 32.getDp(), infoTextView!!)
        INFO_TEXT_WIGTH = infoTextLayout?.height ?: 100.getDp()

        infoTextView?.measure(
            MeasureSpec.makeMeasureSpec(width - 32.getDp(), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(INFO_TEXT_WIGTH, MeasureSpec.EXACTLY)
        )

        // The label gets a fixed 50dp height across the full width, the same slot onLayout gives
        // it.
        learnMoreButton?.measure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(50.getDp(), MeasureSpec.EXACTLY)
        )
        setMeasuredDimension(width, height)
    }

}
