package com.zalrebex.project.screens.register

import android.app.Activity
import com.google.gson.Gson
import com.zalrebex.project.core.services.impl.HttpRegistrationServiceImpl
import com.zalrebex.project.core.services.impl.ZangiConfigurationService

/**
 * A registration waiting for its PIN, stored as JSON under REGISTRATION_OBJACT so that it
 * survives the app being killed; [screenEnum] names the sign-in page that started it.
 */
class RegistrationObjact(
    val number: String?,
    val email: String?,
    val userId: String?,
    val countryCode: String?,
    val countryIso: String?,
    val isNewUser: Boolean?,
    val countryName: String?,
    val screenEnum: LoginActivity.ScreenEnum? = null
)

/**
 * Fills in the user when the manager has none: from the registration LoginActivity passed in the
 * intent, else from the one stored under REGISTRATION_OBJACT. A restored registration gets a new
 * generated password, as GENERATE_PASSWORD would give it.
 */
fun RegistrationManager.restoreRegistration(activity: Activity) {
    val stored = activity.intent.getStringExtra(LoginActivity.REGISTRATION_USER)
        ?: ZangiConfigurationService.getString("REGISTRATION_OBJACT", null)
    if (stored.isNullOrEmpty() || stored == "null" || !getUserNumber().isNullOrEmpty() || getUserEmail().isNotEmpty()) return
    val registration = Gson().fromJson(stored, RegistrationObjact::class.java)
    setUserNumber(registration.number)
    setUserEmail(registration.email)
    setCountryCode(registration.countryCode)
    setCountryIso(registration.countryIso)
    setCountryName(registration.countryName)
    setIsNewUser(registration.isNewUser ?: false)
    if (getPassword() == null) setPassword(HttpRegistrationServiceImpl.getInstance().generateCharNumericPassword())
}
