package com.zalrebex.project.core

import android.content.res.Resources

/** dp to px on the device's screen density. */
fun getDp(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density + 0.5f).toInt()

fun getDp(dp: Float): Float = dp * Resources.getSystem().displayMetrics.density

@JvmName("dpToPx")
fun Int.getDp(): Int = getDp(this)

/** The value at [fraction] of the way from [start] to [end]. */
fun lerp(start: Float, end: Float, fraction: Float): Float = start + (end - start) * fraction
