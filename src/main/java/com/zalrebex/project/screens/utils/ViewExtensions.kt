package com.zalrebex.project.screens.utils

import android.app.Activity
import android.content.Context
import android.widget.LinearLayout
import com.zalrebex.project.core.getDp
import android.content.res.ColorStateList
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat

/** Lays the text out in the direction of the user's locale. */
fun setUITextDirection(textView: TextView?) {
    textView?.textDirection = View.TEXT_DIRECTION_LOCALE
}

/** The theme's action bar height in px, or 0 when the theme has none. */
fun Context.getToolbarHeight(): Int {
    val value = TypedValue()
    return if (theme.resolveAttribute(android.R.attr.actionBarSize, value, true)) {
        TypedValue.complexToDimensionPixelSize(value.data, resources.displayMetrics)
    } else 0
}

/** Tints the button's background with the colour [enabledColor] while it is enabled and [disabledColor] while not. */
fun TextView.setTextViewTint(activity: Activity?, enabledColor: Int, disabledColor: Int) {
    val source = activity ?: context
    val states = arrayOf(intArrayOf(android.R.attr.state_enabled), intArrayOf())
    ViewCompat.setBackgroundTintList(this, ColorStateList(states, intArrayOf(ContextCompat.getColor(source, enabledColor), ContextCompat.getColor(source, disabledColor))))
}

/** The width of the screens' wide main button. */
val continueButtonWith: Int
    get() = 280.getDp()

/** The height of the screens' wide main button. */
val continueButtonHeight: Int
    get() = 48.getDp()

/** A vertical column with 16dp of padding: the body of the small code-built screens. */
fun paddedColumn(context: Context) = LinearLayout(context).apply {
    orientation = LinearLayout.VERTICAL
    val padding = 16.getDp()
    setPadding(padding, padding, padding, padding)
}

/** A page of plain text with 16dp of padding: the body of the small information screens. */
fun textPage(context: Context) = TextView(context).apply {
    val padding = 16.getDp()
    setPadding(padding, padding, padding, padding)
    textSize = 17f
}
