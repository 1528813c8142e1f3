/*
 * Draws the second getting-started page as a FrameLayout that positions four text views by hand
 * rather than through layout params. The init block creates the views. onMeasure sizes the page
 * title and the info text from StaticLayout heights at the content width and stores those heights
 * in fields. onLayout then reads those fields to stack the views from top to bottom. So onMeasure
 * has to run before onLayout for the heights to match the current width; until then the 50dp and
 * 100dp defaults apply.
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

import resources.IdRes
import resources.ResourceStrings
import resources.StyleResources

class GettingSartedSecondPageUi(context: Context) : FrameLayout(context) {
    var pageTitleTextView: TextView? = null
    var titleTextView: TextView? = null
    var infoTextView: TextView? = null
    var learnMoreButton: TextView? = null

    /**
     * Top of the stacked block, recomputed in every onLayout from the view's orientation.
     */
    var PARENT_TOP_MARGIN = 0.getDp()
    /**
     * Despite the names, INFO_TEXT_WIGTH and TITLE_TEXT_WIGTH hold heights; onMeasure overwrites
     * them with the wrapped text heights of the info view and the page title view.
     */
    var INFO_TEXT_WIGTH = 100.getDp()
    var TITLE_TEXT_WIGTH = 50.getDp()

    init {
        setBackgroundColor(ContextCompat.getColor(context, ColorsManger.background_color))
        this.createPageTitleTextView()
        this.createTitleTextView()
        this.createInfoTextView()
        this.createLearnMoreBtn()
    }

    /**
     * Wraps the view's text at width i using the view's own paint, so the layout height is the
     * height the text will take. API 23+ uses the builder; older versions use the constructor with
     * normal alignment, 1x spacing and includepad off. A null view gives null, and callers replace
     * that with a default height.
     */
    private fun createLayout(i: Int, view: TextView?): StaticLayout? {
        if (view == null) return null
        val layout: StaticLayout = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StaticLayout.Builder.obtain(view.text, 0, view.text.length, view.paint, i).build()
        } else {
            StaticLayout(view.text, 0, view.text.length, view.paint, i, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false)
        }
        return layout
    }

    fun createInfoTextView() {
        infoTextView = TextView(context).apply {
            id = IdRes.main_text
        }
        infoTextView?.gravity = Gravity.CENTER
        infoTextView?.text = context.resources.getString(ResourceStrings.getting_started_second_text)

        infoTextView?.setTextColor(ContextCompat.getColor(context,ColorsManger.color_black_text_color))
        infoTextView?.maxLines = 4
        addView(infoTextView)
    }

    fun createLearnMoreBtn() {
        learnMoreButton = TextView(context).apply {
            id = IdRes.learn_more_button
        }
        learnMoreButton?.gravity = Gravity.CENTER
        learnMoreButton?.text = context.resources.getString(ResourceStrings.learn_more_button)

        learnMoreButton?.setTextColor(ContextCompat.getColor(context,ColorsManger.app_main_blue_color))
        addView(learnMoreButton)
    }

    fun createPageTitleTextView() {
        pageTitleTextView = TextView(context)
        pageTitleTextView?.id = IdRes.page_title
        pageTitleTextView?.gravity = Gravity.CENTER
        pageTitleTextView?.typeface = Typeface.DEFAULT_BOLD

        // The !! relies on the view having been assigned just above.
        TextViewCompat.setTextAppearance(pageTitleTextView!!,StyleResources.GettingStartedTitleSemiBold)

        pageTitleTextView?.text = context.resources.getString(ResourceStrings.getting_started_second_page_title)
        addView(pageTitleTextView)
    }

    fun createTitleTextView() {
        titleTextView = TextView(context).apply {
            id = IdRes.title_text
        }
        titleTextView?.gravity = Gravity.CENTER
        titleTextView?.typeface = Typeface.DEFAULT_BOLD

        TextViewCompat.setTextAppearance(titleTextView!!,StyleResources.GettingStartedSubtitleSemiBold)
        titleTextView?.text = context.resources.getString(ResourceStrings.getting_started_second_title)
        // Hidden, yet onLayout still reserves its 50dp slot plus 16dp of spacing, so the info text
        // starts below that gap.
        titleTextView?.visibility = View.GONE
        addView(titleTextView)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val width = right - left
        val height = bottom - top
        val parentHeight = 256.getDp()

        // Landscape puts the top 160dp above mid-height; portrait starts 50dp below half the
        // width. For a 1080 x 1920 portrait view, the top is 540 plus 50.getDp().
        if (width > height) {
            PARENT_TOP_MARGIN = (height/2 - 160.getDp())
        } else {
            PARENT_TOP_MARGIN = (width/2 + 50.getDp())
        }

        val pageTitle_l = 16.getDp()
        val pageTitle_t = PARENT_TOP_MARGIN
        val pageTitle_r = width
        // Uses the page title height that onMeasure stored.
        val pageTitle_b = pageTitle_t + TITLE_TEXT_WIGTH
        pageTitleTextView?.layout(pageTitle_l, pageTitle_t, pageTitle_r, pageTitle_b)

        val title_l = 0
        val title_t = PARENT_TOP_MARGIN + TITLE_TEXT_WIGTH + 16.getDp()
        val title_r = width
        val title_b = title_t + 50.getDp()
        titleTextView?.layout(title_l, title_t, title_r, title_b)

        val infoText_l = 16.getDp()
        val infoText_t = title_b + 16.getDp()
        val infoText_r = width
        // The info block gets 16dp of room below its text before the button's 20dp gap.
        val infoText_b = infoText_t + INFO_TEXT_WIGTH + 16.getDp()
        infoTextView?.layout(infoText_l, infoText_t, infoText_r, infoText_b)

        val learnMore_l = 0
        val learnMore_t = infoText_b + 20.getDp()
        val learnMore_r = width
        val learnMore_b = learnMore_t + 50.getDp()
        learnMoreButton?.layout(learnMore_l, learnMore_t, learnMore_r, learnMore_b)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        // The wrapped views get width minus 32dp, which is 16dp of inset per side; the !! relies
        // on init having created the views.
        var textLayout = createLayout(width - 32.getDp(), pageTitleTextView!!)
        TITLE_TEXT_WIGTH = textLayout?.height ?: 50.getDp()
        pageTitleTextView?.measure(MeasureSpec.makeMeasureSpec((width - 32.getDp()), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(TITLE_TEXT_WIGTH, MeasureSpec.EXACTLY))

        titleTextView?.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(50.getDp(), MeasureSpec.EXACTLY))

        textLayout = createLayout(width - 32.getDp(), infoTextView!!)
        // Falls back to 100dp only when createLayout returns null.
        INFO_TEXT_WIGTH = textLayout?.height ?: 100.getDp()
        infoTextView?.measure(MeasureSpec.makeMeasureSpec((width - 32.getDp()), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(INFO_TEXT_WIGTH, MeasureSpec.EXACTLY))

        learnMoreButton?.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(50.getDp(), MeasureSpec.EXACTLY))

        // The frame takes the full size its parent offers, whatever the spec modes are.
        setMeasuredDimension(width, height)
    }
}
