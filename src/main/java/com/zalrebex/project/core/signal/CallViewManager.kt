package com.zalrebex.project.core.signal

/** The call screen's display state. */
object CallViewManager {
    /** The call screen is shown in picture-in-picture. */
    var inPipMode = false
}
