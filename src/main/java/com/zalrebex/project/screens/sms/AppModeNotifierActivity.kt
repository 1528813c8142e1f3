package com.zalrebex.project.screens.sms

import android.view.KeyEvent
import com.zalrebex.project.AbstractZangiActivity
import com.zalrebex.project.ScreenService
import com.zalrebex.project.screens.BaseScreen

/** Base of the screens that follow the app's mode. */
abstract class AppModeNotifierActivity : AbstractZangiActivity() {

    /** The screen's own handling of a pressed key (such as back); true when it took the key. */
    fun getScreenService(): ScreenService = BaseScreen.getScreenService()

    open fun processKeyDown(keyCode: Int, event: KeyEvent): Boolean = false

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean =
        processKeyDown(keyCode, event) || super.onKeyDown(keyCode, event)
}
