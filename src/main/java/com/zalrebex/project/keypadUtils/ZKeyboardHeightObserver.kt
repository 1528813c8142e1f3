package com.zalrebex.project.keypadUtils

/** Told the soft keyboard's height whenever it changes; 0 when the keyboard is closed. */
interface ZKeyboardHeightObserver {
    fun onKeyboardHeightChanged(height: Int, orientation: Int)
}
