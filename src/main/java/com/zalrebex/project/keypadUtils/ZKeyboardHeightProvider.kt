/*
 * After start, listens to every global layout pass of the activity's decor view. The observer is
 * told only when the measured height differs from the last one. close removes the listener and
 * drops the observer, and a null activity makes every call do nothing.
 */
package com.zalrebex.project.keypadUtils

import android.app.Activity
import android.graphics.Rect
import android.view.ViewTreeObserver

/** Measures the soft keyboard as the part of the window that the visible frame no longer covers. */
class ZKeyboardHeightProvider(private val activity: Activity?) : ViewTreeObserver.OnGlobalLayoutListener {
    private var observer: ZKeyboardHeightObserver? = null
    private var lastHeight = 0

    fun start() {
        activity?.window?.decorView?.viewTreeObserver?.addOnGlobalLayoutListener(this)
    }

    fun close() {
        activity?.window?.decorView?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
        observer = null
    }

    fun setKeyboardHeightObserver(observer: ZKeyboardHeightObserver?) {
        this.observer = observer
    }

    override fun onGlobalLayout() {
        val decorView = activity?.window?.decorView ?: return
        val visible = Rect()
        decorView.getWindowVisibleDisplayFrame(visible)
        // Root height minus the visible frame's bottom: a 2000px root with the frame ending at
        // 1200 gives 800.
        val height = decorView.rootView.height - visible.bottom
        // Only changes are reported; lastHeight starts at 0, so a height of 0 at start isn't
        // reported.
        if (height != lastHeight) {
            lastHeight = height
            observer?.onKeyboardHeightChanged(height, activity.resources.configuration.orientation)
        }
    }
}
