package com.zalrebex.project.screens

import android.os.Bundle
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.zalrebex.project.screens.sms.AppModeNotifierActivity

/** A screen that shows the one fragment whose class its intent names, with the intent's extras as its arguments. */
class BaseFragmentActivity : AppModeNotifierActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = FrameLayout(this).apply { id = android.R.id.content + 1 }
        setContentView(container)
        if (savedInstanceState == null) {
            val fragment = Class.forName(intent.getStringExtra(FRAGMENT_CLASS)!!).newInstance() as Fragment
            fragment.arguments = intent.extras
            supportFragmentManager.beginTransaction().replace(container.id, fragment).commit()
        }
    }

    companion object {
        const val FRAGMENT_CLASS = "com.vrmessaging.vrapp.FRAGMENT_CLASS"
    }
}
