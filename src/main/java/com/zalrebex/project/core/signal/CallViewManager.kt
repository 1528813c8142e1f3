package com.zalrebex.project.core.signal

/** How the call screen is shown. */
object CallViewManager {
    /** Whether the call screen is in picture-in-picture. */
    @JvmStatic
    var inPipMode: Boolean = false
}
