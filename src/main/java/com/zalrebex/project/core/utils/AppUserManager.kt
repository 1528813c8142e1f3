package com.zalrebex.project.core.utils

import com.zalrebex.project.core.services.impl.ZangiConfigurationService

/** The signed-in user's identity, read once from the settings until it is reset. */
object AppUserManager {
    private var userEmail: String? = null
    private var userNumber: String? = null

    val password: String?
        get() = ZangiConfigurationService.getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", null)

    fun getUserEmail(): String {
        return userEmail ?: (ZangiConfigurationService.getString("IDENTITY_USER_EMAIL.com.beint.zangi.core.c.b", "") ?: "").also { userEmail = it }
    }

    fun getUserNumber(): String? {
        return userNumber ?: ZangiConfigurationService.getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null).also { userNumber = it }
    }

    /** Whether the user signed up with an e-mail address. */
    fun isHaveEmail(): Boolean = getUserEmail().isNotEmpty()

    fun ressetUserInformation() {
        userEmail = null
        userNumber = null
    }
}
