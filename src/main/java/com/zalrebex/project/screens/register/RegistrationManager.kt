/*
 * Declares the state and navigation that a registration activity offers its screens. show and the
 * back methods move between RegistrationActivity.StackEnum steps. Paired setters and getters carry
 * the user, country, password and flow flags from one screen to the next. Screens reach it by
 * casting their activity, and restoreRegistration fills the user fields through it.
 */
package com.zalrebex.project.screens.register

import android.view.MenuItem
import com.zalrebex.project.core.model.http.VirtualNetwork
import com.zalrebex.project.enums.ActivityNavigation

/** What the registration screens ask of the activity that holds them. */
interface RegistrationManager {
    /**
     * Screens store whatever the next step reads before calling show, as CreatePasswordScreen
     * stores the password first.
     */
    fun show(se: RegistrationActivity.StackEnum)
    fun back(): Boolean
    fun goBackTo(stackEnum: RegistrationActivity.StackEnum): Boolean
    fun gettingStartedEnded()
    fun finishActivityWithResult(code: Int?, navigation: ActivityNavigation?)
    fun setToolbarVisibility(visible: Boolean)
    fun setTitle(titleId: Int)
    fun setBackIconVisibility(isVisible: Boolean?)
    fun setConfirmButton(confirmItem: MenuItem)
    fun getConfirmButton(): MenuItem?
    fun setSignInWithPassword(signInWithPassword: Boolean)
    /**
     * Nullable; EnterPinFragment treats anything but true, null included, as a generated password.
     */
    fun getSignInWithPassword(): Boolean?
    fun setPasswordManuallyMode(isManuallyMode: Boolean)
    fun isPasswordManuallyMode(): Boolean
    fun setCountryCode(countryCode: String?)
    fun getCountryCode(): String?
    fun setCountryName(countryName: String?)
    fun getCountryName(): String?
    fun setCountryIso(countryIso: String?)
    fun getCountryIso(): String?
    fun setPassword(password: String?)
    fun getPassword(): String?
    fun setUserNumber(userNumber: String?)
    fun getUserNumber(): String?
    fun setUserEmail(email: String?)
    /**
     * Non-null, unlike getUserNumber; callers test it with isNotEmpty to tell whether the account
     * uses an e-mail.
     */
    fun getUserEmail(): String
    fun getUserID(): String?
    fun setIsNewUser(isNewUser: Boolean?)
    fun isNewUser(): Boolean
    fun setIsGeneratedPassword(isGeneratedPassword: Boolean)
    fun forgotBtnClickToBack(isBack: Boolean?)
    fun getForgotBtnClickToBack(): Boolean
    fun setIsForgetPassword(isForgetPassword: Boolean)
    fun getIsForgetPassword(): Boolean
    fun setIsAutoPinSuccessful(isSuccessful: Boolean?)
    fun getIsAutoPinSuccessful(): Boolean
    fun setVirtualNetworkList(list: List<VirtualNetwork>?)
    fun getVirtualNetworkList(): List<VirtualNetwork?>?
}
