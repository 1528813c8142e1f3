package com.zalrebex.project.interfaces

/** A screen's own back step: whether it can take one now, and the step itself. */
interface OnBackPress {
    fun backPress()
    fun canGoBack(): Boolean
}
