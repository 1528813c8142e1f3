/*
 * Builds a grid of four equal-weight rows of three equal-weight keys each. Digit keys and the
 * delete key report to onItemClick. The blank bottom-left cell is a spacer with no text,
 * background or listener.
 */
package com.zalrebex.project.screens.ui

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.project.R
import com.zalrebex.project.core.setDefaultSelectableBackground

/** The app's number pad: digits and a delete key, each tagged with its digit (delete: [DELETE]); [showLetters] adds the phone letters. */
class NumPadView(context: Context, showLetters: Boolean) : LinearLayout(context) {
    /** Called with the digit, or with "" and true for the delete key. */
    var onItemClick: ((String, Boolean) -> Unit)? = null

    init {
        orientation = VERTICAL
        // The empty string is the spacer cell and DELETE is the last cell of the bottom row.
        for (keys in listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"), listOf("", "0", DELETE))) {
            val row = LinearLayout(context)
            for (key in keys) row.addView(createKey(key, showLetters), LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
            addView(row, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        }
    }

    private fun createKey(key: String, showLetters: Boolean): TextView {
        val keyView = TextView(context)
        keyView.tag = key
        keyView.gravity = Gravity.CENTER
        keyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26f)
        keyView.setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
        // The spacer returns here, before the selectable background and the click listener are
        // set.
        if (key.isEmpty()) return keyView
        keyView.setDefaultSelectableBackground()
        if (key == DELETE) {
            keyView.text = "\u232B"
            // Delete passes an empty string and true, so a listener can tell it apart from a
            // digit, which always comes with false.
            keyView.setOnClickListener { onItemClick?.invoke("", true) }
        } else {
            val letters = LETTERS[key]
            // Only 2 to 9 have letters, so 1 and 0 show the digit alone even with showLetters. For
            // example, "7" shows "7\nPQRS".
            keyView.text = if (showLetters && letters != null) "$key\n$letters" else key
            keyView.setOnClickListener { onItemClick?.invoke(key, false) }
        }
        return keyView
    }

    companion object {
        const val DELETE = "delete"
        private val LETTERS = mapOf("2" to "ABC", "3" to "DEF", "4" to "GHI", "5" to "JKL", "6" to "MNO", "7" to "PQRS", "8" to "TUV", "9" to "WXYZ")
    }
}
