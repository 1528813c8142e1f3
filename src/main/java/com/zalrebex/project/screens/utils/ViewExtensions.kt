package com.zalrebex.project.screens.utils

import android.content.Context
import android.util.TypedValue
import android.view.View
import android.widget.TextView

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
