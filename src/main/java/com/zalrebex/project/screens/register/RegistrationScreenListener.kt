/*
 * Callbacks that RegistrationScreenViewModel drives on the sign-up page: it fills the form, hands
 * over the registration object, reports problems by toast or alert, and moves on to the PIN screen
 * or finishes.
 */
package com.zalrebex.project.screens.register

import com.zalrebex.project.core.model.contact.Profile

/** What RegistrationScreenViewModel asks of the sign-up page. */
interface RegistrationScreenListener {
    fun getCurrentLanguage(): String
    fun showToast(message: Int)
    fun setUserData(regionCode: String, dialCode: String, countryName: String, phone: String, email: String)
    fun setLoginBy()
    fun setRegisterObject(registrationObjact: RegistrationObjact)
    fun goToPinScreen()
    fun showAlertDialog(message: String?, cancelable: Boolean)
    fun showUserExistAlertDialog()
    fun setUserDataWithGoogleSignIn(profile: Profile?, number: String, email: String)
    fun registerOk()
}
