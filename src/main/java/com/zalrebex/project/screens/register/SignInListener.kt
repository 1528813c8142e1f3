/*
 * Callbacks that SignInViewModel drives on the sign-in page: it fills the user's data, hands over
 * the registration object, shows toasts, alerts or the not-existing-user popup, and moves to the
 * password or PIN screen.
 */
package com.zalrebex.project.screens.register

import com.zalrebex.project.core.model.contact.Profile

/** What SignInViewModel asks of the sign-in page. */
interface SignInListener {
    fun goToPasswordScreen()
    fun goToPinScreen()
    fun showToast(message: Int)
    fun setUserData(regionCode: String, dialCode: String, countryName: String, phone: String, email: String)
    fun setLoginBy(loginBy: Int)
    fun setRegisterObject(registrationObjact: RegistrationObjact)
    fun showAlert(message: String?, cancelable: Boolean)
    fun setUserDataWithGoogleSignIn(profile: Profile?, number: String, email: String)
    fun signInOk()
    fun showNotExistUserPopup()
}
