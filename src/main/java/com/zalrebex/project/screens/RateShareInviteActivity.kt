package com.zalrebex.project.screens

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.zalrebex.project.core.services.impl.ZangiConfigurationService

/** The rate / share / invite prompt: the share page, with what the user answered kept in the settings. */
class RateShareInviteActivity : AppCompatActivity(), IRateShareInviteActivity {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val page = supportFragmentManager.findFragmentById(android.R.id.content) as? ShareFragment ?: ShareFragment().also {
            supportFragmentManager.beginTransaction().add(android.R.id.content, it).commit()
        }
        page.setInterface(this)
    }

    override fun saveState(state: Short, time: Long, showAgain: Boolean) {
        ZangiConfigurationService.putInt(STATE, state.toInt())
        ZangiConfigurationService.putLong(TIME, time)
        ZangiConfigurationService.putBoolean(SHOW_AGAIN, showAgain, true)
    }

    companion object {
        const val STATE = "com.vrmessaging.vrapp.RATE_SHARE_INVITE_STATE"
        const val TIME = "com.vrmessaging.vrapp.RATE_SHARE_INVITE_TIME"
        const val SHOW_AGAIN = "com.vrmessaging.vrapp.RATE_SHARE_INVITE_SHOW_AGAIN"

        /** How long the app is used after its first start, or after "later", before the prompt shows. */
        const val INTERVAL = 3L * 24 * 60 * 60 * 1000

        /** Opens the prompt from [activity] when [INTERVAL] has passed, unless the user already shared or said no. */
        fun showIfNeeded(activity: Activity) {
            val now = System.currentTimeMillis()
            val time = ZangiConfigurationService.getLong(TIME, 0)
            if (time == 0L) {
                ZangiConfigurationService.putLong(TIME, now, true)
                return
            }
            if (!ZangiConfigurationService.getBoolean(SHOW_AGAIN, true) || now - time < INTERVAL) return
            activity.startActivity(Intent(activity, RateShareInviteActivity::class.java))
        }
    }
}
