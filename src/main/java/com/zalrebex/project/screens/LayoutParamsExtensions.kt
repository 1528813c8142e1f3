package com.zalrebex.project.screens

import android.view.ViewGroup

/** Sets the end margin: the right one in left-to-right layouts, the left one in right-to-left layouts. */
fun ViewGroup.MarginLayoutParams.setSafeMarginEnd(margin: Int) {
    marginEnd = margin
}
