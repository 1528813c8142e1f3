package com.zalrebex.project.screens.register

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
