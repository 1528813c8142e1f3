package com.zalrebex.project

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.android.material.tabs.TabLayout
import java.lang.ref.WeakReference

/**
 * The launcher: the home screen with its tabs, over which other screens are added.
 */
class MainActivity : AppCompatActivity() {

    var tabLayout: TabLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = WeakReference(this)
        createUI()
    }

    fun createUI() {
        setContentView(R.layout.main_activity)
        tabLayout = findViewById(R.id.tab_layout)
    }

    fun addFragment(fragment: Fragment, addToBackStack: Boolean) {
        val transaction = supportFragmentManager.beginTransaction().add(R.id.main_container, fragment)
        if (addToBackStack) {
            transaction.addToBackStack(null)
        }
        transaction.commitAllowingStateLoss()
    }

    override fun onDestroy() {
        if (instance?.get() === this) {
            instance = null
        }
        super.onDestroy()
    }

    companion object {
        @get:JvmName("instanceReference")
        var instance: WeakReference<MainActivity>? = null

        val sInstance: WeakReference<MainActivity>
            get() = instance ?: WeakReference(null)

        fun getInstance(): WeakReference<MainActivity>? = instance
    }
}
