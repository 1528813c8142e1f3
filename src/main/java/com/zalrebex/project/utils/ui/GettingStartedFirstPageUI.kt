/*
 * Builds the first getting-started page as a FrameLayout with four TextViews stacked by hand: a
 * bold page title, a subtitle that starts hidden, a centred info paragraph and a blue learn-more
 * label. The constructor creates the children in that order and adds each one. onMeasure wraps the
 * page title and info text with StaticLayout to find their heights and stores them in
 * TITLE_TEXT_WIGTH and INFO_TEXT_WIGTH. onLayout reads those two fields and PARENT_TOP_MARGIN to
 * place each child, so it relies on the framework running onMeasure before it.
 */
package com.zalrebex.project.utils.ui

import android.content.Context
import android.graphics.Typeface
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
import resources.IdRes
import resources.ResourceStrings
import resources.StyleResources

class GettingStartedFirstPageUI(context: Context): FrameLayout(context) {
    /**
     * Top edge of the child stack. It is recomputed on every onLayout from the current size, so
     * its initial value only matters before the first layout.
     */
    var PARENT_TOP_MARGIN = 0.getDp()

    var titleTextView: TextView? = null
    var pageTitleTextView: TextView? = null
    var infoTextView: TextView? = null
    var learnMoreButton: TextView? = null
    /**
     * Holds the measured height of the info text in pixels, despite its name. onMeasure falls back
     * to 100dp only when createLayout returns null.
     */
    var INFO_TEXT_WIGTH = 100.getDp()
    /**
     * Holds the measured height of the page title in pixels. 50dp is the fallback for the same
     * null case.
     */
    var TITLE_TEXT_WIGTH = 50.getDp()

    init {
        setBackgroundColor(ContextCompat.getColor(context, ColorsManger.background_color))
        createPageTitleTextView()
        createTitleTextView()
        createInfoTextView()
        createLearnMoreBtn()
    }

    /**
     * Wraps the view's current text at the given width, using its own paint, normal alignment,
     * single line spacing and no extra padding, so the layout height predicts how tall the text
     * will wrap. It returns null only when no view is passed. The builder path is used from API 23
     * and the constructor below that.
     */
    private fun createLayout(width: Int, text: TextView?): StaticLayout? {
        if (text == null) return null
        return if (android.os.Build.VERSION.SDK_INT >= 23) {
            StaticLayout.Builder.obtain(text.text, 0, text.text.length, text.getPaint(), width).build()
        } else {
            StaticLayout(text.text, 0, text.text.length, text.getPaint(), width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false)
        }
    }

    fun createInfoTextView() {
        infoTextView = TextView(context).apply {
            id = IdRes.main_text
        }
        infoTextView?.gravity = Gravity.CENTER
        infoTextView?.text = context.resources.getString(ResourceStrings.getting_started_first_text)
        infoTextView?.setTextColor(ContextCompat.getColor(context, ColorsManger.color_black_text_color))
        // This caps what the view draws, but the StaticLayout height taken in onMeasure counts
        // every wrapped line.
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
        pageTitleTextView?.gravity = Gravity.CENTER
        pageTitleTextView?.typeface = Typeface.DEFAULT_BOLD
        TextViewCompat.setTextAppearance(pageTitleTextView!!, StyleResources.GettingStartedTitleSemiBold)

        pageTitleTextView?.text = context.resources.getString(ResourceStrings.getting_started_first_page_title)

        addView(pageTitleTextView)
    }

    fun createTitleTextView() {
        titleTextView = TextView(context).apply {
            id = IdRes.title_text
        }
        titleTextView?.gravity = Gravity.CENTER
        titleTextView?.typeface = Typeface.DEFAULT_BOLD
        TextViewCompat.setTextAppearance(titleTextView!!, StyleResources.GettingStartedSubtitleSemiBold)

        titleTextView?.text = context.resources.getString(ResourceStrings.getting_started_first_title)
        // Although hidden, it still gets its 50dp slot and a 16dp gap in onLayout, so showing it
        // does not move the other children.
        titleTextView?.visibility = View.GONE
        addView(titleTextView)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val IMAGE_h = 256.getDp()
        val height = bottom - top
        val width = right - left
        // In landscape the stack starts 160dp above mid-height. In portrait it starts below half
        // the width: a 720 by 1280 view gives 360 + 50dp.
        PARENT_TOP_MARGIN = if (width > height) height / 2 - 160.getDp() else width / 2 + 50.getDp()

        pageTitleTextView?.let {
            val pageTitleLeft = 16.getDp()
            val pageTitleTop = PARENT_TOP_MARGIN
            it.layout(pageTitleLeft, pageTitleTop, width, pageTitleTop + TITLE_TEXT_WIGTH)
        }

        titleTextView?.let {
            val titleLeft = 0
            val titleTop = PARENT_TOP_MARGIN + TITLE_TEXT_WIGTH + 16.getDp()
            it.layout(titleLeft, titleTop, width, titleTop + 50.getDp())
        }

        infoTextView?.let {
            val infoLeft = 16.getDp()
            // The offset adds the page title height, a 16dp gap, the 50dp subtitle slot and
            // another 16dp gap. The bottom edge reaches 16dp past the measured text height.
            val infoTop = PARENT_TOP_MARGIN + TITLE_TEXT_WIGTH + 16.getDp() + 50.getDp() + 16.getDp()
            it.layout(infoLeft, infoTop, width, infoTop + INFO_TEXT_WIGTH+ 16.getDp())
        }

        learnMoreButton?.let {
            val learnMoreLeft = 0
            // Continues the same sum with the info height plus 20dp and 16dp, so the label sits
            // 20dp below the info view's extended bottom edge.
            val learnMoreTop = PARENT_TOP_MARGIN + TITLE_TEXT_WIGTH + 16.getDp() + 50.getDp() + 16.getDp() + INFO_TEXT_WIGTH + 20.getDp() + 16.getDp()
            it.layout(learnMoreLeft, learnMoreTop, width, learnMoreTop + 50.getDp())
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Takes the offered sizes whatever the spec mode. setMeasuredDimension reports them
        // unchanged, so the page fills what its parent gives.
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)

        // Text columns are inset 16dp on each side, hence width minus 32dp. The !! holds as long
        // as the field still has the view that init creates.
        val pageTitleLayout = createLayout(width - 32.getDp(), pageTitleTextView!!)
        // Saved for onLayout and also used as an exact height spec, so the title view is exactly
        // as tall as its wrapped text.
        TITLE_TEXT_WIGTH = pageTitleLayout?.height ?: 50.getDp()

        pageTitleTextView?.measure(
            MeasureSpec.makeMeasureSpec(width - 32.getDp(), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(TITLE_TEXT_WIGTH, MeasureSpec.EXACTLY)
        )

        // The subtitle always gets a fixed 50dp height across the full width, matching the slot
        // onLayout reserves for it.
        titleTextView?.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(50.getDp(), MeasureSpec.EXACTLY))

        val infoTextLayout = createLayout(width - 32.getDp(), infoTextView!!)
        INFO_TEXT_WIGTH = infoTextLayout?.height ?: 100.getDp()

        infoTextView?.measure(
            MeasureSpec.makeMeasureSpec(width - 32.getDp(), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(INFO_TEXT_WIGTH, MeasureSpec.EXACTLY)
        )

        learnMoreButton?.measure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(50.getDp(), MeasureSpec.EXACTLY)
        )
        setMeasuredDimension(width, height)
    }
}
