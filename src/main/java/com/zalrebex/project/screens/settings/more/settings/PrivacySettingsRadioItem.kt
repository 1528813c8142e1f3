/*
 * Lays out a horizontal, vertically centred row in code: a title that takes the spare width, then
 * a radio button at its natural size. The row itself is clickable and the button is not, so a tap
 * anywhere reaches the row's listener.
 */
package com.zalrebex.project.screens.settings.more.settings

import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.core.content.ContextCompat
import com.zalrebex.project.R
import com.zalrebex.project.core.getDp

/** A row with a title and a radio button at its end; the row's owner handles the taps and checks it. */
class PrivacySettingsRadioItem(context: Context) : LinearLayout(context) {

    private val titleTextView = TextView(context).apply {
        textSize = 16f
        setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
        // Width 0 with weight 1 lets the title fill what the button leaves, which pushes the
        // button to the end.
        layoutParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
    }

    private val radioButton = AppCompatRadioButton(context).apply {
        // Tapping the button does not toggle it on its own; only setChecked changes it.
        isClickable = false
        isFocusable = false
        layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
    }

    var title: String?
        get() = titleTextView.text?.toString()
        set(value) {
            titleTextView.text = value
        }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        isClickable = true
        setPadding(16.getDp(), 12.getDp(), 16.getDp(), 12.getDp())
        addView(titleTextView)
        addView(radioButton)
    }

    fun setChecked(checked: Boolean) {
        radioButton.isChecked = checked
    }

    fun isChecked(): Boolean = radioButton.isChecked
}
