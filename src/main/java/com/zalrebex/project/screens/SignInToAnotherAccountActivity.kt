/*
 * Records each newly created screen in a static, weakly held instance. Other code can reach the
 * current screen without keeping a finished one alive.
 */
package com.zalrebex.project.screens

import android.app.Activity
import android.os.Bundle
import com.zalrebex.project.screens.sms.AppModeNotifierActivity
import java.lang.ref.WeakReference

/** Signing in with another account while one is signed in. */
class SignInToAnotherAccountActivity : AppModeNotifierActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = WeakReference(this)
    }

    companion object {
        var instance: WeakReference<out Activity>? = null
    }
}
