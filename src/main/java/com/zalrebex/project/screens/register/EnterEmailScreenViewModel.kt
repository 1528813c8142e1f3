/*
 * Drives a login screen where the user types a phone number or an email plus a country dial code,
 * and reports every outcome to a delegate. loadModel must run first: it stores a weak context and
 * the delegate, builds the dial-code TextWatcher, and, unless a country is already known, gathers
 * device data and starts a background location lookup whose response is posted to the main handler
 * and fed into setCountry. Typed dial codes are resolved off the main thread by AsyncTextWatcher,
 * which also ends in setCountry. confirmEndDone validates input, then confirm asks the server for
 * registration status on a worker thread and routes the delegate to the password screen, a dialog,
 * or an email validation request through ConfirmEmailAsync.
 */
package com.zalrebex.project.screens.register

import android.content.Context
import android.content.DialogInterface
import android.os.AsyncTask
import android.os.Build
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import androidx.lifecycle.ViewModel
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.managers.DeviceManager
import com.zalrebex.project.core.model.country.Country
import com.zalrebex.project.core.model.http.ServiceResult
import com.zalrebex.project.core.services.impl.CommonStorageServiceImpl
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.core.services.impl.ZangiHTTPServices
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.ZangiConfigurationEntry
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.core.utils.ZangiStringUtils
import com.zalrebex.project.utils.AlertDialogUtils
import com.zalrebex.project.utils.ProgressDialogUtils
import com.zalrebex.project.utils.ProjectUtils
import resources.ResourceArrays
import resources.ResourceStrings
import java.lang.ref.WeakReference
import java.net.URLEncoder
import java.util.Arrays
import java.util.Locale
import java.util.UUID

class EnterEmailScreenViewModel: ViewModel(), EnterEmailScreenViewDelegate {

    /**
     * A weak reference lets the screen's Context be collected; every use goes through get() and is
     * skipped when it returns null.
     */
    private var context: WeakReference<Context>? = null

    private var delegate: EnterEmailScreenViewModelDelegate? = null
    private var textWatcher: TextWatcher? = null

    /**
     * regionCode holds the country ISO code and countryCode the dial code, which may be
     * locale-formatted when it came from the location lookup; empty values mean no country is
     * chosen, which makes confirmEndDone request the location again.
     */
    private var regionCode:String = ""
    private var countryCode:String = ""
    private var countryName:String = ""
    private var userEmail:String = ""

    private var deviceToken: String? = null

    private var deviceName: String? = null
    private var platformVersion: String? = null
    private var appVersion: String? = null
    private var engineVersion: String? = null
    private var platform: String? = null
    private var osVersion: String? = null
    private var pushToken: String? = null
    private var language: String? = null
    /**
     * Set true once setCountry receives a real country and reset to false by the watcher's
     * beforeTextChanged, so the next checkData or loadModel repeats the location request after any
     * manual edit.
     */
    private var locationRequestSuccess = false

    /**
     * Reattaches the dial-code watcher, then either pushes the cached country to the delegate or
     * reloads device data and requests the location again.
     */
    fun checkData() {
        delegate?.setCountryCodeListener(textWatcher)
        if (locationRequestSuccess)
            delegate?.setCountryNameAndCountryCode(countryName, countryCode)
        else {
            initDeviceData()
            getLocation()
        }
    }

    /**
     * An empty number returns false without a message; a non-numeric number, an empty region, or a
     * number the engine cannot format to E.164 shows a message first. confirmLogic shows
     * invalid_number_new on any false result, including the empty case.
     */
    private fun checkUserNumber(phoneNumber: String?, regionCode: String?):Boolean {
        if (TextUtils.isEmpty(phoneNumber))
            return false
        else if (!ProjectUtils.isNumeric(phoneNumber)) {
            delegate?.showNumberInvalidMessage(ResourceStrings.invalid_number_new)
            return false
        } else if (TextUtils.isEmpty(regionCode)) {
            delegate?.showNumberInvalidMessage(ResourceStrings.choose_country_to_join)
            return false
        }

        val e164 = ZangiEngineUtils.getE164WithoutPlus(phoneNumber, regionCode, false)
        if (TextUtils.isEmpty(e164)) {
            delegate?.showNumberInvalidMessage(ResourceStrings.invalid_number_new)
            return false
        }

        return true
    }

    override fun clickCountryName() {
        delegate?.showCountryLis()
    }

    override fun clickUseEmail() {
        delegate?.invalidateScreen(LoginActivity.ScreenEnum.Email)
    }

    /**
     * Runs the registration status request on a new plain thread and posts the result handling to
     * the main handler, so delegate calls happen on the UI thread. For the phone screen the key
     * "number" gets dial code plus number, for example "374" and "91234567" give "37491234567";
     * otherwise the key "email" gets the address.
     */
    private fun confirm(screen:LoginActivity.ScreenEnum, phoneNumber: String?, email: String?, dialCode: String) {

        delegate?.showInfoDialog(ResourceStrings.progress_text_check_number)
        val thread = Thread {
            val parameter:HashMap<String, String> = hashMapOf()
            if (screen == LoginActivity.ScreenEnum.Phone) {
                phoneNumber?.let {
                    val num = dialCode + phoneNumber
                    parameter["number"] = num
                }
            } else {
                email?.let {
                    parameter["email"] = it
                }

            }
            // Blocks the worker thread; a null result only hides the progress dialog, while a
            // non-OK result or missing body also shows the server error message.
            val serviceResult = ZangiHTTPServices.getInstance().getUserRegistrationStatus(parameter, false)
            MainApplication.mainHandler.post {
                if (serviceResult != null) {
                    if (serviceResult.isOk && serviceResult.body != null) {
                        val hasUser = serviceResult.body?.userExist ?: false
                        val passwordExist = serviceResult.body?.passwordExist ?: false

                        // A missing user stops only the phone path; on the email path the flow
                        // continues and passes !hasUser on as isNewUser.
                        if (!hasUser && (screen == LoginActivity.ScreenEnum.Phone)) {
                            delegate?.hideCurrentDialog()
                            delegate?.showNoUserDialog()
                        } else {
                            delegate?.setUserData(regionCode, dialCode, countryName, phoneNumber ?: "", email ?: "")
                            if (passwordExist) {
                                if (screen == LoginActivity.ScreenEnum.Phone) {
                                    delegate?.goToPasswordScreen()
                                } else {
                                    confirmEmailAlertDialog(email, regionCode, dialCode, passwordExist, !hasUser)
                                }
                            } else {
                                // show no longer this account dialog

                                if (screen == LoginActivity.ScreenEnum.Phone) {
                                    val objact = RegistrationObjact(phoneNumber, email, delegate?.getUserId(), dialCode, regionCode, false, countryName)
                                    delegate?.showNoLongerDialog(objact)
                                } else {
                                    confirmEmailAlertDialog(email, regionCode, dialCode, passwordExist, !hasUser)
                                }
                            }

                            // Runs after every branch above; the email path without a password
                            // also dismisses the dialog later in ConfirmEmailAsync.onPostExecute.
                            delegate?.hideCurrentDialog()
                        }
                    } else {
                        delegate?.hideCurrentDialog()
                        delegate?.showNumberInvalidMessage(ResourceStrings.not_connected_server_error)
                    }
                } else
                    delegate?.hideCurrentDialog()
            }
        }
        thread.start()
    }

    /**
     * Does nothing for a null or empty email. Without a password it starts ConfirmEmailAsync on
     * the shared request executor with an empty parameter array; with a password it goes straight
     * to the password screen.
     */
    private fun confirmEmailAlertDialog(email: String?, regionCode: String?, dialCode: String?, isPasswordEnable: Boolean, isNewUser: Boolean) {
        if (email != null && email.length > 0) {
            if (!isPasswordEnable) {
                ConfirmEmailAsync(email, "", isNewUser, isPasswordEnable, this).executeOnExecutor(MainApplication.requestServiceExecutor, *arrayOfNulls(0))
            } else {
                delegate?.goToPasswordScreen()
                delegate?.hideCurrentDialog()
            }

        }
    }

    /**
     * Fills the send_pin_code format with the number text; confirm leads to the password screen
     * and edit reopens the keypad, and the alert is shown only while the context is still alive.
     */
    private fun confirmPhoneNumberAlertDialog(phoneNumber: String?, dialCode: String?, approve: Boolean) {
        val string = context?.get()?.resources?.getString(ResourceStrings.send_pin_code) ?: ""
        val message = String.format(string, phoneNumber + dialCode)
        val clickListener = DialogInterface.OnClickListener { dialogInterface, i ->
            delegate?.goToPasswordScreen()
        }
        val editClickListener = DialogInterface.OnClickListener { dialogInterface, i ->
            delegate?.showKeyPad()
        }
        if(context?.get() != null) {
            AlertDialogUtils.showAlertWithMessage(context?.get(), ResourceStrings.approve_number, message, ResourceStrings.confirm, ResourceStrings.edit_number, clickListener, editClickListener, false)
        }
    }


    /**
     * Returns silently when either country field is empty.
     */
    private fun confirmLogic(screen:LoginActivity.ScreenEnum) {
        if (TextUtils.isEmpty(regionCode) || TextUtils.isEmpty(countryCode)) {
            return
        }

        var dialCode: String?
        var phoneNumber: String?
        try {
            // Round-tripping through Long strips formatting, so "0374" becomes "374" and a user id
            // "091234" becomes "91234"; a locale-formatted or non-digit value throws and nulls
            // both the dial code and the phone number, which then fails checkUserNumber.
            dialCode = countryCode.toLong().toString()
            phoneNumber = if (delegate?.getUserId() != null) {
                delegate?.getUserId()!!.toLong().toString()
            } else {
                null
            }
        } catch (ignored: NumberFormatException) {
            dialCode = null
            phoneNumber = null
        }

        // The email path uses countryCode as stored, not the normalized dialCode.
        if (screen == LoginActivity.ScreenEnum.Email) {
            val isValidEmail = emailValidate(delegate?.getUserId())
            if (isValidEmail) {
                delegate?.showInfoDialog(ResourceStrings.progress_text_check_number)
                userEmail = delegate?.getUserId() ?: ""
                delegate?.setUserData(regionCode, countryCode, countryName, "", userEmail)
                confirm(screen, null, userEmail, countryCode)
            } else {
                delegate?.showInvalidEmailPopap()
            }
        } else if (screen == LoginActivity.ScreenEnum.Phone) {
            val isValidNumber = checkUserNumber(phoneNumber, regionCode)
            if (isValidNumber) {
                delegate?.showInfoDialog(ResourceStrings.progress_text_check_number)
                confirm(screen, phoneNumber, null, dialCode ?: "")
            } else {
                delegate?.showNumberInvalidMessage(ResourceStrings.invalid_number_new)
            }
        }
    }

    /**
     * Without a country it passes the screen to getLocation, whose response posts setCountry and
     * then confirmLogic, so the confirmation resumes once the country is filled in.
     */
    fun confirmEndDone(enum:LoginActivity.ScreenEnum) {
        delegate?.hideKeyPad()
        if (TextUtils.isEmpty(regionCode) || TextUtils.isEmpty(countryCode)) {
            getLocation(enum)
            return
        }
        confirmLogic(enum)
    }

    /**
     * find() accepts a match anywhere in the text, so the regex itself decides whether the whole
     * address must match.
     */
    private fun emailValidate(email: String?): Boolean {
        val pat = Constants.VALID_EMAIL_ADDRESS_REGEX;
        val mat = pat.matcher(email)
        return mat.find()
    }

    /**
     * A stored code other than "default" is returned unchanged; "default" falls back to the device
     * locale language when that appears in the language_cod array, otherwise to "en". The !!
     * throws if the context or its resources are gone.
     */
    private fun getCurrentLanguage(): String {
        var current = ZangiConfigurationService.getString(Constants.LANGUAGE_CODE, "default") ?: "default"
        val codArray = ArrayList(Arrays.asList(*context?.get()?.resources?.getStringArray(ResourceArrays.language_cod)!!))
        if (current == "default") {
            current = Locale.getDefault().language
            if (!codArray.contains(current)) {
                current = "en"
            }
        }
        return current
    }


    /**
     * A null screen means the lookup only fills in the country; a non-null screen also continues
     * the confirmation afterwards.
     */
    private fun getLocation(screen: LoginActivity.ScreenEnum? = null) {
        val runnable = Thread {
            val serviceResult = ZangiHTTPServices.getInstance().getLocation(false)
            saveGetLocationResponse(serviceResult, screen)
        }
        runnable.start()
    }

    /**
     * Must precede the other public calls, because delegate and textWatcher are assigned only
     * here.
     */
    fun loadModel(context: Context?, delegate: EnterEmailScreenViewModelDelegate?) {
        this.context = WeakReference(context)
        this.delegate = delegate
        createTextWatcher()
        if (!locationRequestSuccess) {
            initDeviceData()
            getLocation()
        } else {
            delegate?.setCountryNameAndCountryCode(countryName, countryCode)
        }

    }

    private fun createTextWatcher() {
        textWatcher = object : TextWatcher {

            private var searchAsyncTask: AsyncTask<*, *, *>? = null

            // Cancels the previous lookup before looking up the country for the typed code
            private fun searchCountry(s: Editable) {
                // cancel(false) lets a running lookup finish but suppresses its onPostExecute, so
                // only the lookup for the latest text updates the country.
                if (searchAsyncTask != null && !searchAsyncTask!!.isCancelled) {
                    searchAsyncTask!!.cancel(false)
                }
                searchAsyncTask = AsyncTextWatcher(this@EnterEmailScreenViewModel)
                (searchAsyncTask as AsyncTextWatcher).executeOnExecutor(MainApplication.requestServiceExecutor, s)
            }

            override fun afterTextChanged(s: Editable) {
                searchCountry(s)
            }

            // Any edit marks the country as no longer confirmed by the location lookup.
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                locationRequestSuccess = false
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        }
    }

    /**
     * The watcher is removed while the delegate rewrites the field and reattached at the end, so
     * programmatic text changes do not start a new lookup. numericCode true means the typed text
     * parsed as a code: a found country keeps the raw digits, and no match clears the stored code
     * but updates only the name, leaving the typed digits. With numericCode false a found country
     * gets a locale-formatted code, and no match clears both shown values.
     */
    fun setCountry(country: Country?, numericCode: Boolean) {
        delegate?.removeCountryCodeListener(textWatcher)
        if (country != null) {
            locationRequestSuccess = true
            countryCode = country.code.toString()
            countryName = country.title
            regionCode = country.iso
            if (!numericCode) {
                countryCode = ProjectUtils.localeFormatNumber(country.code.toString())
            }
            delegate?.setCountryNameAndCountryCode(countryName, countryCode)
        } else if (numericCode) {
            regionCode = ""
            countryCode = ""
            delegate?.setCountryName(MainApplication.getMainContext().getString(ResourceStrings.choose_country))
        } else {
            regionCode = ""
            countryCode = ""
            delegate?.setCountryNameAndCountryCode(MainApplication.getMainContext().getString(ResourceStrings.choose_country), "")
        }
        delegate?.setCountryCodeListener(textWatcher)
    }

    /**
     * The device token is a random UUID created on first use and persisted, so later runs reuse
     * the same value; the language is URL-encoded before storage.
     */
    private fun initDeviceData() {
        deviceToken = ZangiConfigurationService.getString("PHONE_UDID.com.beint.zangi.core.c.b", null)
        if (deviceToken == null) {
            val imei = UUID.randomUUID().toString()
            ZangiConfigurationService.putString("PHONE_UDID.com.beint.zangi.core.c.b", imei, true)
            deviceToken = imei
        }
        deviceName = Build.MANUFACTURER + " " + Build.DEVICE
        platformVersion = Build.VERSION.RELEASE
        appVersion = MainApplication.sharedInstance.versionName
        engineVersion = "4.7.2"
        platform = "2"
        osVersion = DeviceManager.getModelSDKString()
        pushToken = ZangiConfigurationService.getString(ZangiConfigurationEntry.PROPERTY_REG_ID, "")
        language = URLEncoder.encode(getCurrentLanguage(), "UTF-8")

        delegate?.setUserData(regionCode, countryCode, countryName, "", userEmail)
    }

    /**
     * Runs on the location worker thread and touches view model state only through posts to the
     * main handler.
     */
    private fun saveGetLocationResponse(result: ServiceResult<Map<String, String>>?, screen: LoginActivity.ScreenEnum? = null) {
        if (result != null) {
            val map = result.body
            if (map != null) {
                val regionCode = map["countryCode"]
                if (regionCode != null) {
                    val country = CommonStorageServiceImpl.getCountryByISO(regionCode)
                    // Both posts go to the same main handler and run in order. So setCountry
                    // updates countryCode before the queued confirmLogic reads it. A null country
                    // clears countryCode, and confirmLogic then returns silently.
                    MainApplication.mainHandler.post { setCountry(country, false) }
                }
            }
        }
        // Posted even when the result or its country is missing, in which case confirmLogic finds
        // empty fields and returns without a message.
        if (screen != null) {
            MainApplication.mainHandler.post {
                confirmLogic(screen)
            }
        }
    }

    /**
     * Holds the view model weakly, so a finished lookup for a collected view model does nothing.
     */
    class AsyncTextWatcher : AsyncTask<Editable, Void, Country?> {
        private var parentRef: WeakReference<EnterEmailScreenViewModel>? = null
        /**
         * Written in doInBackground and read in onPostExecute to tell setCountry whether the text
         * parsed as a code.
         */
        private var isCodeValid: Boolean = false

        constructor()

        constructor(parent: EnterEmailScreenViewModel) {
            parentRef = WeakReference(parent)
        }

        override fun doInBackground(vararg params: Editable): Country? {
            var country: Country? = null
            if (params.isNotEmpty()) {
                // parseInt falls back to -1, so "374" looks up code 374 and keeps the first match,
                // while "" or "+3" is invalid. A parsed code with no matching country still sets
                // isCodeValid, giving setCountry(null, true).
                val code = ZangiStringUtils.parseInt(params[0].toString(), -1)
                if (params[0].length > 0 && code != -1) {
                    val countries = CommonStorageServiceImpl.getCountriesByCode(Integer.parseInt(params[0].toString()))
                    if (countries.isNotEmpty())
                        country = countries[0]
                    isCodeValid = true
                } else {
                    isCodeValid = false
                }
            } else {
                isCodeValid = false
            }
            return country
        }

        override fun onPostExecute(country: Country?) {
            super.onPostExecute(country)
            parentRef?.get()?.setCountry(country, isCodeValid)
        }
    }

    /**
     * Requests email validation off the main thread and then routes the delegate to the password
     * or PIN screen with a RegistrationObjact.
     */
    class ConfirmEmailAsync : AsyncTask<Void, Void, ServiceResult<String>?> {

        private var parentRef: WeakReference<EnterEmailScreenViewModel>? = null
        private var email: String? = null
        private var userNumber: String? = null
        private var isNewUser = false
        private var isPasswordEnable = false

        constructor()

        constructor(email: String?, number: String?, isNewUser: Boolean, isPasswordEnable: Boolean, parent: EnterEmailScreenViewModel) {
            this.email = email
            this.userNumber = number
            this.isNewUser = isNewUser
            this.isPasswordEnable = isPasswordEnable
            parentRef = WeakReference(parent)
        }

        override fun doInBackground(vararg params: Void): ServiceResult<String>? {
            // Reads regionCode from the view model when the task runs; it is null if the view
            // model was collected.
            return ZangiHTTPServices.getInstance().requestValidateByEmail(email, parentRef?.get()?.regionCode, false)
        }

        override fun onPostExecute(result: ServiceResult<String>?) {
            super.onPostExecute(result)
            // Dismisses the progress dialog on every outcome. An OK result builds the registration
            // object from the view model's current fields; a non-OK result shows the server
            // message if a context is alive; a null result shows the connection error.
            ProgressDialogUtils.dismissCurrentDialog()
            if (result != null && result.isOk) {
                val registrationObject = RegistrationObjact(userNumber, email, parentRef?.get()?.delegate?.getUserId(), parentRef?.get()?.countryCode, parentRef?.get()?.regionCode, isNewUser, parentRef?.get()?.countryName)
                parentRef?.get()?.delegate?.setRegistrationObject(registrationObject)
                if (isPasswordEnable) {
                    parentRef?.get()?.delegate?.goToPasswordScreen()
                } else {
                    parentRef?.get()?.delegate?.goToPinScreen()
                }
            } else if (result != null && !result.isOk) {
                if((parentRef?.get()?.context?.get()) != null) {
                    AlertDialogUtils.showAlertWithMessage(parentRef?.get()?.context?.get(), result.message, false)
                }
            } else {
                parentRef?.get()?.delegate?.showNumberInvalidMessage(ResourceStrings.not_connected_server_error)
            }
        }
    }

}
