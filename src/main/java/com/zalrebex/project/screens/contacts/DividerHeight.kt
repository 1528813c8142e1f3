package com.zalrebex.project.screens.contacts

import com.zalrebex.project.utils.ProjectUtils

/**
 * Returns the divider height in pixels, computed from 0.8 dp.
 */
internal class DividerHeight : () -> Int {
    override fun invoke(): Int {
        // Rounded, so that the divider keeps at least one pixel on low-density screens.
        return Math.round(ProjectUtils.dpToPx(0.8f))
    }
}
