package com.zalrebex.project.items

/** A view that shows a spinner while the work it started runs. */
interface ILoadingView {
    fun startAnimation()

    fun stopAnimation()
}
