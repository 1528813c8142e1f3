package com.zalrebex.project.screens.contacts

import com.zalrebex.project.utils.ProjectUtils

/**
 * Returns the divider height in pixels, computed from 0.8 dp.
 */
internal class DividerHeight : () -> Int {
    override fun invoke(): Int {
        // toInt drops the fraction, so 1.6 becomes 1 and anything below 1 becomes 0.
        return ProjectUtils.dpToPx(0.8f).toInt()
    }
}
