/*
 * An indeterminate spinner tinted with the app's main blue, and it can be used from XML through
 * the attribute constructor.
 */
package com.zalrebex.project.utils

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.widget.ProgressBar
import androidx.core.content.ContextCompat
import res.ColorResources

/** The app's spinning progress indicator, in the app's main colour. */
class ZProgressBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ProgressBar(context, attrs) {
    /**
     * This runs after the superclass constructor, so this tint replaces any tint set in XML.
     */
    init {
        isIndeterminate = true
        indeterminateTintList = ColorStateList.valueOf(ContextCompat.getColor(context, ColorResources.app_main_blue_color))
    }
}
