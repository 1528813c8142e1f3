package com.zalrebex.project.utils

import android.content.Context
import android.util.TypedValue
import androidx.appcompat.widget.AppCompatTextView

/** A single-line text view whose size is given in pixels. */
class SimpleTextView(context: Context) : AppCompatTextView(context) {
    init {
        maxLines = 1
    }

    fun setRealTextSize(size: Int) = setTextSize(TypedValue.COMPLEX_UNIT_PX, size.toFloat())

    fun setRealTextSize(size: Float) = setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
}
