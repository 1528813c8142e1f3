package com.zalrebex.project.core.managers

import android.content.res.Resources
import android.view.View
import com.zalrebex.project.MainApplication

/**
 * The app's layout direction.
 */
object OrientationManager {

    /** Whether the app is laid out right to left (the configuration's locale reads that way). */
    fun isRtl(): Boolean {
        val resources = MainApplication.context?.resources ?: Resources.getSystem()
        return resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL
    }
}
