package com.zalrebex.project.core.ZFramework

import android.graphics.Color

/**
 * Colour values by name, in the way of UIKit, as Android colour ints.
 */
object UIColor {
    val white: Int = Color.WHITE
}
