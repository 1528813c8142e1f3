package com.zalrebex.project.screens

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import java.lang.ref.WeakReference

/** The activity of a running call; its screens come with the calls (issue #11). */
class CallingFragmentActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = WeakReference(this)
    }

    override fun onDestroy() {
        if (instance?.get() === this) instance = null
        super.onDestroy()
    }

    companion object {
        private var instance: WeakReference<CallingFragmentActivity>? = null

        /** The call activity while a call is shown, else null. */
        fun getInstance(): CallingFragmentActivity? = instance?.get()
    }
}
