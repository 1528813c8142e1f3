/*
 * Keeps the auto-login flag in ZangiConfigurationService under the AUTO_LOGIN key, and reads false
 * when nothing is stored.
 */
package com.zalrebex.project.core.managers

import com.zalrebex.project.core.services.impl.ZangiConfigurationService

/** The login state that outlives the process. */
object LoginManagerNative {
    private const val AUTO_LOGIN = "AUTO_LOGIN"

    fun getAutoLogin(): Boolean = ZangiConfigurationService.getBoolean(AUTO_LOGIN, false)

    fun setAutoLogin(autoLogin: Boolean) = ZangiConfigurationService.putBoolean(AUTO_LOGIN, autoLogin, true)
}
