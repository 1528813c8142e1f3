/*
 * On any broadcast, clears IS_FROM_FIRST_LOGIN when the screen arguments mark a login origin, but
 * only while auto-login is off or that flag is already set.
 */
package com.zalrebex.project

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.managers.LoginManager

class MainActivityBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (!LoginManager.autoLogin || ZangiConfigurationService.getBoolean("IS_FROM_FIRST_LOGIN", false)) {
            // A missing argument reads as false, leaving the flag untouched.
            val isFromLogin = Engine.getInstance().screenService.getArguments().getBoolean("com.vrmessaging.vrapp.fromLogin", false)
            if (isFromLogin) {
                ZangiConfigurationService.putBoolean("IS_FROM_FIRST_LOGIN", false, true)
            }
        }
    }
}
