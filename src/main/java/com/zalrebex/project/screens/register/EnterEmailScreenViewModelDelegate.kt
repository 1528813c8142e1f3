/*
 * Lists the calls that EnterEmailScreenViewModel makes on its page: country field listeners and
 * values, messages and dialogs, page switches, moves to the password or PIN steps, and the user
 * data it collects.
 */
package com.zalrebex.project.screens.register

import android.text.TextWatcher

/** What EnterEmailScreenViewModel asks of the page that shows it. */
interface EnterEmailScreenViewModelDelegate {
    fun setCountryCodeListener(textWatcher: TextWatcher?)
    fun removeCountryCodeListener(textWatcher: TextWatcher?)
    fun setCountryNameAndCountryCode(countryName: String, countryCode: String)
    fun setCountryName(countryName: String)
    fun showCountryLis()
    fun showNumberInvalidMessage(message: Int)
    fun showInfoDialog(message: Int)
    fun hideCurrentDialog()
    fun showNoUserDialog()
    fun showNoLongerDialog(registrationObjact: RegistrationObjact)
    fun showInvalidEmailPopap()
    fun invalidateScreen(screen: LoginActivity.ScreenEnum)
    fun goToPasswordScreen()
    fun goToPinScreen()
    fun setUserData(regionCode: String, dialCode: String, countryName: String, phone: String, email: String)
    /**
     * LoginActivity's emailPage returns the trimmed field text here, so an empty field gives an
     * empty string.
     */
    fun getUserId(): String?
    fun setRegistrationObject(registrationObjact: RegistrationObjact)
    fun showKeyPad()
    fun hideKeyPad()
}
