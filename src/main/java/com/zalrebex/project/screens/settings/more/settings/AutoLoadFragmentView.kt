/*
 * Builds a vertical layout of three switch rows for photos, videos and files, then a text for the
 * size limit and a seek bar, all at full width. The view keeps no settings itself:
 * AutoLoadMediaFragment sets the switches and the seek bar from stored values, listens to them and
 * writes the size text. The icon-aware row class is nested here so each row is built the same way.
 */
package com.zalrebex.project.screens.settings.more.settings

import android.content.Context
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import com.zalrebex.project.R
import com.zalrebex.project.core.getDp

/** The auto-download settings of one network: a switch per media kind and the largest file size to fetch. */
class AutoLoadFragmentView(context: Context) : LinearLayout(context) {

    /** A row holding one switch whose text is the row's title; [icon] (a drawable id, 0 for none) stands before it. */
    class SwitchContainerView(context: Context, icon: Int, text: String) : FrameLayout(context) {

        /**
         * A nullable var, so callers reach it with ?.; it is built before the init block adds it,
         * since property initializers run in declaration order.
         */
        var switchCompat: SwitchCompat? = SwitchCompat(context).apply {
            this.text = text
            textSize = 16f
            setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
            if (icon != 0) {
                // The icon goes on the start side, which moves to the right in right-to-left
                // layouts.
                setCompoundDrawablesRelativeWithIntrinsicBounds(icon, 0, 0, 0)
                compoundDrawablePadding = 16.getDp()
            }
        }

        init {
            // Padding is given in dp through getDp, so rows keep the same size across screen
            // densities.
            setPadding(16.getDp(), 12.getDp(), 16.getDp(), 12.getDp())
            addView(switchCompat, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }

        /**
         * Sets the gravity of the switch's own content; does nothing once switchCompat is null.
         */
        fun setGravity(gravity: Int) {
            switchCompat?.gravity = gravity
        }
    }

    val imagesSwitch = SwitchContainerView(context, 0, context.getString(R.string.photos))
    val videosSwitch = SwitchContainerView(context, 0, context.getString(R.string.videos))
    val filesSwitch = SwitchContainerView(context, 0, context.getString(R.string.files))

    val maxSizeText = TextView(context).apply {
        textSize = 14f
        setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
        setPadding(16.getDp(), 16.getDp(), 16.getDp(), 0)
    }

    /** Progress 0..99 stands for 1..100 MB. */
    val maxSizeSeekBar = SeekBar(context).apply {
        // With AutoLoadMediaFragment adding one, progress 9 is shown and saved as 10 MB, the
        // default.
        max = 99
        setPadding(16.getDp(), 8.getDp(), 16.getDp(), 16.getDp())
    }

    init {
        orientation = VERTICAL
        setBackgroundColor(ContextCompat.getColor(context, R.color.background_color))
        // The list order is the order on screen: the three switches, then the size text just above
        // its seek bar.
        listOf(imagesSwitch, videosSwitch, filesSwitch, maxSizeText, maxSizeSeekBar).forEach {
            addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }
    }
}
