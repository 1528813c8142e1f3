/*
 * Builds a picker row in code, with the check box on the left and a column holding the name over
 * the number, which takes the rest of the width. The three views are public, and configure sets
 * all of them on each bind. The check box neither clicks nor takes focus, so taps go to the row,
 * and whoever handles the row click sets the tick through configure or checkBox.
 */
package com.zalrebex.project.items

import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.project.R
import com.zalrebex.project.core.getDp

/** One row of the contact picker: a check box, the contact's name and one of its numbers with its label. */
class MultiSelectListItem(context: Context) : LinearLayout(context) {

    val checkBox = CheckBox(context).apply {
        isClickable = false
        isFocusable = false
    }

    val nameTextView = TextView(context).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        // Keeps the name to a single line; the number text below does the same.
        maxLines = 1
    }

    val numberTextView = TextView(context).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        setTextColor(ContextCompat.getColor(context, R.color.color_black_sub_text_color))
        maxLines = 1
    }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Rows stay at least 64dp tall even when the texts are short.
        minimumHeight = getDp(64)
        setPadding(getDp(16), getDp(8), getDp(16), getDp(8))
        // Ripple background gives the whole row touch feedback.
        setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)
        addView(checkBox)
        val texts = LinearLayout(context).apply {
            orientation = VERTICAL
            // Left padding keeps the texts 16dp away from the check box.
            setPadding(getDp(16), 0, 0, 0)
            addView(nameTextView)
            addView(numberTextView)
        }
        addView(texts, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    }

    /** Shows [name] and "[label]: [number]", ticked when [checked]. */
    fun configure(name: String, number: String, label: String?, checked: Boolean) {
        nameTextView.text = name
        // A null or empty label shows the number alone; label "Home" with number "123" shows
        // "Home: 123".
        numberTextView.text = if (label.isNullOrEmpty()) number else "$label: $number"
        checkBox.isChecked = checked
    }
}
