/*
 * Runs the sign-in flow for a login screen. It asks the server whether an email or phone number is
 * registered, stores location data built from the region code the server returns, and then sends
 * the caller to a password, pin or Google sign-in step through a SignInListener. Network work runs
 * in coroutines launched on this view model's own scope. Inside those coroutines, dialog, toast,
 * alert and screen-change calls are wrapped in withContext(Dispatchers.Main). loadModel must run
 * first: until it does, every repository lookup yields null, and empty strings are passed to the
 * listener instead.
 */
package com.zalrebex.project.screens.register

import androidx.lifecycle.ViewModel
import com.zalrebex.project.core.data.registerData.RegistrationRepository
import com.zalrebex.project.core.model.country.Country
import com.zalrebex.project.core.registerDomain.LocationInfo
import com.zalrebex.project.core.services.impl.CommonStorageServiceImpl
import com.zalrebex.project.core.services.impl.ContactsManager
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.core.services.impl.ZangiHTTPServices
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.utils.ProgressDialogUtils
import com.zalrebex.project.utils.ProjectUtils
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext
import res.ResourceStrings

/**
 * The coroutine context holds only a dispatcher and no Job, so each launch here starts an
 * independent coroutine that nothing in this class cancels.
 */
class SignInViewModel : ViewModel(), CoroutineScope {
    /* Coroutines launched from this view model run on the default dispatcher. */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Default

    /**
     * Stays null until loadModel runs. Every read goes through ?., so a missing repository shows
     * up as null location info rather than an exception.
     */
    var registrationRepository: RegistrationRepository? = null

    var needMakeAnalyticRequest: Boolean = true

    /**
     * Callers in this class invoke it inside withContext(Dispatchers.Main), because both listener
     * calls change the visible screen.
     */
    fun changeScreen(passwordExist: Boolean, activity: SignInListener) {
        if (passwordExist) {
            activity.goToPasswordScreen()
        } else {
            activity.goToPinScreen()
        }
    }

    /**
     * Returns true only for the six listed server error codes, and false for a null message or any
     * other text. For example, "USER_BLOCKED" gives true, and signInWithGoogle then treats the
     * response as failed.
     */
    private fun checkResponseError(errorMessage: String?): Boolean {
        errorMessage?.let {
            when (it) {
                "USER_BLOCKED" -> {
                    return true
                }
                "COUNTRY_DOES_NOT_EXIST" -> {
                    return true
                }
                "CUSTOMER_DOES_NOT_EXIST" -> {
                    return true
                }
                "TOKEN_VALIDATION_ERROR" -> {
                    return true
                }
                "INTERNAL_ERROR" -> {
                    return true
                }
                "USER_CREATION_ERROR" -> {
                    return true
                }
            }
        }
        return false
    }

    /**
     * If getCountryByISO finds no country, setCountry stores nothing, and any location info saved
     * earlier stays in the repository.
     */
    suspend fun createLocationData(regionCode: String?) {
        setCountry(CommonStorageServiceImpl.getCountryByISO(regionCode), false)
    }

    suspend fun dismissDialogAndShowToast(
        activity: SignInListener,
        strId: Int
    ) {
        withContext(Dispatchers.Main) {
            ProgressDialogUtils.dismissCurrentDialog()
            activity.showToast(strId)
        }
    }

    /**
     * Only an empty region code stops the flow here. A null location info fails the isEmpty check
     * and carries on with a null region code. After the request the progress dialog is dismissed,
     * then one of three outcomes follows: OK shows the pin screen, a failed response shows the
     * server's message as an alert, and no response shows a toast.
     */
    suspend fun makeEmailValidate(userId: String, activity: SignInListener) {
        val locInfo = registrationRepository?.getLocationInfo()
        if (locInfo?.regionCode?.isEmpty() == true) {
            dismissDialogAndShowToast(activity, ResourceStrings.not_connected_server_error)
            return
        }
        activity.setUserData(locInfo?.regionCode ?: "", locInfo?.countryCode ?: "", locInfo?.countryName ?: "", "", userId)

        val responseResultModel =
            ZangiHTTPServices.getInstance()
                .requestValidateByEmail(userId, locInfo?.regionCode, false)
        dismissCurrentDialog()
        if (responseResultModel != null && responseResultModel.isOk()) {
            val registrationObjact =
                RegistrationObjact(
                    "", userId, userId, locInfo?.countryCode, locInfo?.regionCode, true, locInfo?.countryName, LoginActivity.ScreenEnum.SIGN_IN
                )
            // 0 is the same ordinal that checkUserRegistrationStatus uses for the email path.
            activity.setLoginBy(0)
            activity.setRegisterObject(registrationObjact)
            withContext(Dispatchers.Main) { activity.goToPinScreen() }
        } else if (responseResultModel != null && !responseResultModel.isOk()) {
            withContext(Dispatchers.Main) { activity.showAlert(responseResultModel.message, false) }
        } else {
            withContext(Dispatchers.Main) {
                activity.showToast(ResourceStrings.not_connected_server_error)
            }
        }
    }

    /**
     * When the country did not come from a popup, its numeric code is passed through
     * localeFormatNumber before being stored. A null country leaves the repository unchanged.
     */
    private suspend fun setCountry(country: Country?, sourceIsPopup: Boolean) {
        var isoCode = ""
        country?.let {
            var number = it.code.toString()
            val name = it.title
            if (!sourceIsPopup) {
                number = ProjectUtils.localeFormatNumber(it.code.toString())
            }
            isoCode = it.iso
            registrationRepository?.addLocationInfo(LocationInfo(number, name, isoCode))
        }
    }

    suspend fun dismissCurrentDialog() {
        withContext(Dispatchers.Main) {
            ProgressDialogUtils.dismissCurrentDialog()
        }
    }

    /**
     * An id of 1 marks a phone number and puts the value in the fourth argument; any other id puts
     * it in the fifth. For example, id 0 with an email fills the last slot, matching the other
     * email call sites.
     */
    suspend fun setUserData(id: Int, activity: SignInListener, phone: String) {
        val locInfo = registrationRepository?.getLocationInfo()
        if (id == 1) {
            activity.setUserData(locInfo?.regionCode ?: "", locInfo?.countryCode ?: "", locInfo?.countryName ?: "", phone, "")
        } else {
            activity.setUserData(locInfo?.regionCode ?: "", locInfo?.countryCode ?: "", locInfo?.countryName ?: "", "", phone)
        }
    }

    /**
     * find() succeeds if any part of the input matches the pattern. Whether the whole string must
     * match depends on how VALID_EMAIL_ADDRESS_REGEX is anchored.
     */
    fun emailValidate(emailStr: String): Boolean {
        val matcher = Constants.VALID_EMAIL_ADDRESS_REGEX.matcher(emailStr)
        return matcher.find()
    }

    /**
     * Running it again keeps the existing repository instead of replacing it.
     */
    fun loadModel() {
        if (registrationRepository == null) {
            registrationRepository = RegistrationRepository(RegistrationData())
        }
    }

    /**
     * The emptiness check runs first, so an empty string is rejected before isNumeric is called.
     */
    fun numberValidate(number: String): Boolean {
        return (number.isNotEmpty() && ProjectUtils.isNumeric(number))
    }

    /**
     * Sends the Google ID token together with the region code and device details from the
     * repository. No response, or a message that checkResponseError recognises, ends with a toast.
     * Only an OK result that has a body leads to signInOk.
     */
    suspend fun signInWithGoogle(activity: SignInListener, account: GoogleSignInAccount) {
        val device = registrationRepository?.getDevice()
        val zangiHTTPServices = ZangiHTTPServices.getInstance()
        val result = zangiHTTPServices.requestSignInByGoogleAccount(
            account.idToken, registrationRepository?.getLocationInfo()?.regionCode,
            device?.deviceToken, device?.deviceName, device?.platformVersion,
            device?.appVersion, device?.engineVersion, device?.language, device?.platform,
            device?.pushToken
        )

        if (result == null || checkResponseError(result.message)) {
            withContext(Dispatchers.Main) {
                ProgressDialogUtils.dismissCurrentDialog()
                activity.showToast(ResourceStrings.not_connected_server_error)
            }
            return
        }

        val resultModel = result.body
        if (result.isOk() && resultModel != null) {
            val accessToken = resultModel.accessToken
            val profile = resultModel.profile
            val number = resultModel.number
            val email = resultModel.email
            // The access token is stored before the two other keys are cleared and before the
            // listener receives the profile data.
            ZangiConfigurationService.putString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", accessToken)
            ZangiConfigurationService.putString("REGISTRATION_OBJACT", null, true)
            ZangiConfigurationService.putString("KILL_TIMER_TIME", null, true)
            activity.setUserDataWithGoogleSignIn(profile, number ?: "", email ?: "")

            withContext(Dispatchers.Main) {
                activity.signInOk()
            }
        } else {
            withContext(Dispatchers.Main) {
                ProgressDialogUtils.dismissCurrentDialog()
                activity.showToast(ResourceStrings.not_connected_server_error)
            }
        }
    }

    /**
     * Runs on the caller's thread, so the early toast is not switched to Main. A missing token or
     * email stops the flow before any network call is made.
     */
    fun startRegistrationProcessWithGoogle(account: GoogleSignInAccount?, signInListener: SignInListener) {
        if (account?.idToken == null || account.email == null) {
            ProgressDialogUtils.dismissCurrentDialog()
            signInListener.showToast(ResourceStrings.not_connected_server_error)
            return
        }

        // The null check above guarantees the email is present here. Ordinal 0 selects the email
        // query, and the lambda runs only once the server reports that the user exists.
        checkUserRegistrationStatus(account.email!!, signInListener, 0) {
            // This starts a new coroutine on the scope's Default dispatcher. It does not continue
            // the IO coroutine that invoked the callback.
            launch {
                val locInfo = registrationRepository?.getLocationInfo()
                signInListener.setUserData(
                    locInfo?.regionCode ?: "",
                    locInfo?.countryCode ?: "",
                    locInfo?.countryName ?: "",
                    "", account.email ?: ""
                )
                signInWithGoogle(signInListener, account)
            }
        }
    }

    /**
     * Ordinal 1 sends userId under "number", and any other value sends it under "email". The
     * response must be OK and carry a non-empty region code before location data is stored. Only
     * after that is the existence of the user checked, followed by the Google callback, the phone
     * path or the email path.
     */
    fun checkUserRegistrationStatus(userId: String, signInListener: SignInListener, enumOrdinal: Int, registerWithGoogle: (() -> Unit)? = null) {
        launch(Dispatchers.IO) {
            val namedPairs: HashMap<String, String> = hashMapOf()
            if (enumOrdinal == 1) {
                namedPairs["number"] = userId
            } else {
                namedPairs["email"] = userId
            }

            val userRegResult = ZangiHTTPServices.getInstance().checkUserRegistrationStatus(namedPairs, false)

            if (userRegResult == null) {
                dismissDialogAndShowToast(signInListener, ResourceStrings.not_connected_server_error)
                return@launch
            }

            if (userRegResult.isOk() && userRegResult.body != null) {
                val regionCode = userRegResult.body?.regionCode
                if (regionCode == null || regionCode.isEmpty()) {
                    dismissDialogAndShowToast(signInListener, ResourceStrings.not_connected_server_error)
                    return@launch
                }
                createLocationData(regionCode)
            } else {
                dismissDialogAndShowToast(signInListener, ResourceStrings.not_connected_server_error)
                return@launch
            }

            val resultModel = userRegResult.body
            // Flags missing from the body default to false. A body with no userExist therefore
            // shows the not-exist popup.
            val userExist: Boolean = resultModel?.userExist ?: false
            val passwordExist: Boolean = resultModel?.passwordExist ?: false

            if (!userExist) {
                withContext(Dispatchers.Main) {
                    ProgressDialogUtils.dismissCurrentDialog()
                    signInListener.showNotExistUserPopup()
                }
                return@launch
            }
            // When a Google callback is given, the progress dialog is left open and the callback's
            // flow handles it.
            if (registerWithGoogle != null) {
                registerWithGoogle.invoke()
                return@launch
            }

            if (enumOrdinal == 1) {
                // A dummy number with no password is treated the same as a user that does not
                // exist.
                if (ContactsManager.isDummyNumber(userId) && !passwordExist) {
                    withContext(Dispatchers.Main) {
                        ProgressDialogUtils.dismissCurrentDialog()
                        signInListener.showNotExistUserPopup()
                    }
                    return@launch
                }
                signInListener.setLoginBy(enumOrdinal)
                setUserData(enumOrdinal, signInListener, userId)
                withContext(Dispatchers.Main) { changeScreen(passwordExist, signInListener) }
                // On the phone path the dialog is dismissed after the screen change. On the email
                // path with a password it is dismissed before the change.
                dismissCurrentDialog()
            } else {
                val locInfo = registrationRepository?.getLocationInfo()
                signInListener.setUserData(locInfo?.regionCode ?: "", locInfo?.countryCode ?: "", locInfo?.countryName ?: "", "", userId)
                // This nested launch runs on the scope's Default dispatcher, not on IO. A user
                // without a password goes through email validation and then the pin screen.
                launch {
                    if (!passwordExist) {
                        makeEmailValidate(userId, signInListener)
                    } else {
                        dismissCurrentDialog()
                        signInListener.setLoginBy(enumOrdinal)
                        withContext(Dispatchers.Main) { changeScreen(passwordExist, signInListener) }
                    }
                }
            }
        }
    }
}
