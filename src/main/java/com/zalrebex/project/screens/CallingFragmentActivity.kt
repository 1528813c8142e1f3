/*
 * Hosts a single call fragment in a window built in code, and keeps a static handle to itself for
 * other code to read. On a fresh start it creates the fragment class named in the intent and
 * passes all the intent's extras as the fragment's arguments. After recreation, the fragment
 * manager restores the fragment instead.
 */
package com.zalrebex.project.screens

import android.os.Bundle
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.zalrebex.project.core.signal.CallViewManager
import com.zalrebex.project.screens.sms.AppModeNotifierActivity

/** The call screens' window: shows the call fragment whose class its intent names (BaseFragmentActivity.FRAGMENT_CLASS). */
class CallingFragmentActivity : AppModeNotifierActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = this
        val container = FrameLayout(this).apply { id = android.R.id.content + 1 }
        setContentView(container)
        if (savedInstanceState == null) {
            // The named class needs a no-argument constructor, and a missing extra throws here.
            val fragment = Class.forName(intent.getStringExtra(BaseFragmentActivity.FRAGMENT_CLASS)!!).newInstance() as Fragment
            fragment.arguments = intent.extras
            supportFragmentManager.beginTransaction().replace(container.id, fragment).commit()
        }
    }

    override fun onDestroy() {
        // A newer call screen may already have replaced the handle, so only the current one clears
        // it and the picture-in-picture flag.
        if (instance === this) {
            instance = null
            CallViewManager.inPipMode = false
        }
        super.onDestroy()
    }

    companion object {
        private var instance: CallingFragmentActivity? = null

        /** The call screen that is open, if any. */
        @JvmStatic
        fun getInstance(): CallingFragmentActivity? = instance
    }
}
