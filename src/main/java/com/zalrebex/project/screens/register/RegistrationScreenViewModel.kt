/*
 * Registers a user either by email or by Google account. Both paths first ask the server for the
 * user's registration status by email, then turn the region code it returns into country fields
 * stored on the view model. The email path goes on to email validation and the PIN screen. The
 * Google path goes on to a token sign-in that ends in registerOk. Network calls run off the main
 * thread, while dialog dismissal, toasts, alerts and navigation inside the coroutines switch to
 * Main. The status check must finish before validation or sign-in, because both read the country
 * fields it sets.
 */
package com.zalrebex.project.screens.register

import android.text.TextUtils
import androidx.annotation.StringRes
import androidx.lifecycle.ViewModel
import com.zalrebex.project.core.model.contact.Profile
import com.zalrebex.project.core.model.country.Country
import com.zalrebex.project.core.services.impl.CommonStorageServiceImpl
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.core.services.impl.ZangiHTTPServices
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.utils.ProgressDialogUtils
import com.zalrebex.project.utils.ProjectUtils
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext
import res.ResourceStrings

class RegistrationScreenViewModel : ViewModel(), CoroutineScope {

    /**
     * Launches on this scope run on Default unless they name a dispatcher. The context holds no
     * Job, so launched coroutines get no parent job from it.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Default

    /**
     * Stays null until loadModel runs, so every device value sent by signInWithGoogle is null
     * before then.
     */
    private var deviceData: DeviceData? = null
    var needMakeAnalyticRequest = true
    /**
     * These fields stay empty until setCountry finds a country, and makeEmailValidate treats empty
     * regionCode or countryCode as a failure.
     */
    internal var regionCode = ""
    internal var countryCode = ""
    internal var countryName = ""

    // Server error codes that abort the Google sign-in
    private fun checkResponseError(error: String?): Boolean {
        // Returns true only for the six listed codes and false for null or any other message.
        // signInWithGoogle aborts on true even when the response would otherwise count as ok.
        return when (error) {
            "COUNTRY_DOES_NOT_EXIST",
            "USER_BLOCKED",
            "INTERNAL_ERROR",
            "TOKEN_VALIDATION_ERROR",
            "CUSTOMER_DOES_NOT_EXIST",
            "USER_CREATION_ERROR" -> true

            else -> false
        }
    }

    fun loadModel(registrationScreenListener: RegistrationScreenListener) {
        // The null check means later calls keep the first DeviceData and the language read at that
        // time.
        if (deviceData == null) {
            deviceData = DeviceData()
            deviceData?.initData(registrationScreenListener.getCurrentLanguage())
        }

    }

    internal fun createLocationData(regionCode: String?) {
        // If no country matches the ISO code, setCountry changes nothing, so values from an
        // earlier lookup remain.
        val country = CommonStorageServiceImpl.getCountryByISO(regionCode)
        setCountry(country)
    }

    internal suspend fun dismissCurrentDialogAndShowToast(
        listener: RegistrationScreenListener,
        @StringRes toastResource: Int
    ) {
        // Callers run on IO or Default threads, so the dialog and toast work is moved to Main
        // here.
        withContext(Dispatchers.Main) {
            ProgressDialogUtils.dismissCurrentDialog()
            listener.showToast(toastResource)
        }
    }


    internal suspend fun makeEmailValidate(email: String, listener: RegistrationScreenListener) {

        // The fields stay empty when no country matched the ISO code. The function then dismisses
        // the dialog, shows the server-error toast and returns without a request.
        if (TextUtils.isEmpty(regionCode) || TextUtils.isEmpty(countryCode)) {
            dismissCurrentDialogAndShowToast(listener, ResourceStrings.not_connected_server_error)
            return
        }
        // The listener receives the country fields and email before the request, so it keeps them
        // even if validation then fails.
        listener.setUserData(regionCode, countryCode, countryName, "", email)
        val result = ZangiHTTPServices.getInstance().requestValidateByEmail(
            email,
            regionCode,
            false
        )
        // The dialog is dismissed before branching, so all three outcomes below close it.
        withContext(Dispatchers.Main) {
            ProgressDialogUtils.dismissCurrentDialog()
        }
        // A successful result builds the registration object and opens the PIN screen. A rejected
        // result shows the server message in an alert, and a null result shows the connection
        // toast.
        if (result != null && result.isOk) {
            val registrationObject =
                RegistrationObjact(
                    "",
                    email,
                    email,
                    countryCode,
                    regionCode,
                    true,
                    countryName,
                    LoginActivity.ScreenEnum.REGISTER
                )
            // setLoginBy and setRegisterObject run on the calling background thread; only
            // navigation is moved to Main.
            listener.setLoginBy()
            listener.setRegisterObject(registrationObject)
            withContext(Dispatchers.Main) { listener.goToPinScreen() }
        } else if (result != null && !result.isOk) {
            withContext(Dispatchers.Main) {
                listener.showAlertDialog(result.message, false)
            }
        } else {
            withContext(Dispatchers.Main) {
                listener.showToast(ResourceStrings.not_connected_server_error)
            }
        }
    }

    fun checkUserRegistrationStatus(
        email: String,
        registrationScreenListener: RegistrationScreenListener,
        registerWithGoogle: (() -> Job)? = null
    ) {
        // Dispatchers.IO replaces the scope's Default dispatcher for this blocking request.
        launch(Dispatchers.IO) {
            val data = hashMapOf<String, String>()
            data["email"] = email
            val result = ZangiHTTPServices.getInstance().checkUserRegistrationStatus(data, false)
            if (result == null) {
                dismissCurrentDialogAndShowToast(
                    registrationScreenListener,
                    ResourceStrings.not_connected_server_error
                )
                return@launch
            }
            // A null result, a rejected result, a missing body and a blank region code all end the
            // same way: the dialog is dismissed and the same toast is shown.
            if (!result.isOk || result.body == null) {
                dismissCurrentDialogAndShowToast(
                    registrationScreenListener,
                    ResourceStrings.not_connected_server_error
                )
                return@launch
            }
            if (result.body!!.getRegionCode().isNullOrEmpty()) {
                dismissCurrentDialogAndShowToast(
                    registrationScreenListener,
                    ResourceStrings.not_connected_server_error
                )
                return@launch
            }

            createLocationData(result.body!!.getRegionCode())

            // With a Google callback, the user-exists check and email validation are skipped. The
            // returned Job is not awaited, so this coroutine ends right away.
            if (registerWithGoogle != null) {
                registerWithGoogle()
                return@launch
            }
            // A missing userExist flag counts as a new user, so the flow goes on to email
            // validation.
            val isUserExist = result.body?.getUserExist() ?: false
            if (isUserExist) {
                withContext(Dispatchers.Main) {
                    ProgressDialogUtils.dismissCurrentDialog()
                    registrationScreenListener.showUserExistAlertDialog()
                }
            } else {
                makeEmailValidate(email, registrationScreenListener)
            }
        }
    }

    private fun setCountry(country: Country?) {
        country?.let {
            this.countryCode = it.code.toString()
            this.countryName = it.title
            this.regionCode = it.iso
            // countryCode ends with this locale-formatted version of the numeric code, replacing
            // the plain string set above.
            this.countryCode = ProjectUtils.localeFormatNumber(it.code.toString())
        }
    }

    fun emailValidate(emailStr: String): Boolean {
        // find() reports a match anywhere in the string, so the result depends on whether the
        // regex anchors itself.
        val matcher = Constants.VALID_EMAIL_ADDRESS_REGEX.matcher(emailStr)
        return matcher.find()
    }

    fun startRegistrationProcessWithGoogle(account: GoogleSignInAccount?, registrationScreenListener: RegistrationScreenListener) {
        // This toast is shown on the caller's thread, and no progress dialog is dismissed here.
        if (account == null || account.idToken == null || account.email == null) {
            registrationScreenListener.showToast(ResourceStrings.not_connected_server_error)
            return
        }
        val email = account.email!!
        // This lambda becomes registerWithGoogle and runs only after the country fields are set.
        // It launches sign-in on the Default dispatcher.
        checkUserRegistrationStatus(email, registrationScreenListener){
            launch {
                registrationScreenListener.setUserData(regionCode, countryCode, countryName, "", account.email ?: "")
                signInWithGoogle(registrationScreenListener, account)
            }
        }
    }

    internal suspend fun signInWithGoogle(listener: RegistrationScreenListener, account: GoogleSignInAccount) {
        val result = ZangiHTTPServices.getInstance().requestSignInByGoogleAccount(account.idToken, regionCode, deviceData?.getDeviceToken(), deviceData?.getDeviceName(), deviceData?.getPlatformVersion(), deviceData?.getAppVersion(), deviceData?.getEngineVersion(), deviceData?.getLanguage(), deviceData?.getPlatform(), deviceData?.getPushToken())

        // A null result or one of the listed error messages ends the sign-in with the connection
        // toast.
        if (result == null || checkResponseError(result.message)) {
            dismissCurrentDialogAndShowToast(listener, ResourceStrings.not_connected_server_error)
            return
        }

        if (result.isOk && result.body != null) {
            val userPass = result.body?.accessToken
            val profile: Profile? = result.body?.profile

            val phone = result.body?.number
            var email = result.body?.email

            // Stores the returned access token in configuration, then clears two other saved
            // entries by writing null.
            ZangiConfigurationService.putString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", userPass)
            ZangiConfigurationService.putString("REGISTRATION_OBJACT", null, true)
            ZangiConfigurationService.putString("KILL_TIMER_TIME", null, true)

            // A missing phone or email is passed on as an empty string, and registerOk follows on
            // Main.
            listener.setUserDataWithGoogleSignIn(profile, phone ?: "", email ?: "")
            withContext(Dispatchers.Main) {
                listener.registerOk()
            }
        } else {
            dismissCurrentDialogAndShowToast(listener, ResourceStrings.not_connected_server_error)
        }
    }
}
