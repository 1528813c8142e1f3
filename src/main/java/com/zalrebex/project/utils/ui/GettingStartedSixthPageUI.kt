/*
 * Builds an onboarding page in code as a vertical, horizontally centred stack: a title, a body
 * text and a learn-more label on the background colour. Subclasses pass their own title and text
 * ids and keep this layout. Each measure pass recomputes the top padding from the offered size, so
 * the stack starts below the space kept for the pager's animation.
 */
package com.zalrebex.project.utils.ui

import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.utils.ColorsManger
import resources.IdRes
import resources.ResourceStrings
import resources.StyleResources

/**
 * Onboarding page: a page title, an info text and a "learn more" label, stacked in the lower half
 * of the screen below the pager's animation.
 */
open class GettingStartedSixthPageUI(
    context: Context,
    pageTitle: Int = ResourceStrings.getting_started_sixth_page_title,
    text: Int = ResourceStrings.getting_started_sixth_text
) : LinearLayout(context) {

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        setBackgroundColor(ContextCompat.getColor(context, ColorsManger.background_color))
        setPadding(16.getDp(), 0, 16.getDp(), 0)
        addView(TextView(context).apply {
            id = IdRes.page_title
            gravity = Gravity.CENTER
            TextViewCompat.setTextAppearance(this, StyleResources.GettingStartedTitleSemiBold)
            setText(pageTitle)
        })
        addView(TextView(context).apply {
            id = IdRes.main_text
            gravity = Gravity.CENTER
            // Longer body text is cut off at four lines, which keeps the label's position
            // predictable.
            maxLines = 4
            setTextColor(ContextCompat.getColor(context, ColorsManger.color_black_text_color))
            setText(text)
        }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = 16.getDp() })
        addView(TextView(context).apply {
            id = IdRes.learn_more_button
            gravity = Gravity.CENTER
            setTextColor(ContextCompat.getColor(context, ColorsManger.app_main_blue_color))
            setText(ResourceStrings.learn_more_button)
        }, LayoutParams(LayoutParams.MATCH_PARENT, 50.getDp()).apply { topMargin = 20.getDp() })
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // For example, at width 1080 and height 1920 the top padding is 540 plus 50dp. Turned to
        // 1920 by 1080, it is 960 minus 160dp.
        val height = MeasureSpec.getSize(heightMeasureSpec)
        // The same top as the other pages: below the animation, higher in landscape.
        setPadding(paddingLeft, if (width > height) width / 2 - 160.getDp() else width / 2 + 50.getDp(), paddingRight, 0)
        // The padding is set before the superclass measures, so the children are measured under
        // the new top.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
