/*
 * Runs the whole sign-up and sign-in flow inside one activity. show() maps each StackEnum step
 * either to a fragment or to an HTTP call. Fragments go into the registration container and onto
 * the back stack under the step's name; HTTP callbacks choose the next step. The fragments pass in
 * country, number, email, password and flags through the RegistrationManager setters, and these
 * fields feed login, registration and the background hand-off to LoginManager.afterLogin in
 * saveInfoAndStartEngine. onCreate picks the first step from intent extras, the getting-started
 * flag and any saved "REGISTRATION_OBJACT" entry. The flow ends in finishActivityWithResult, which
 * restarts signaling and returns a navigation target.
 */
package com.zalrebex.project.screens.register

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.content.res.Resources
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.zalrebex.project.AbstractZangiActivity
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.endtoend.services.CryptManager
import com.zalrebex.project.core.interfaces.IRegistrationRequestsCallBack
import com.zalrebex.project.core.model.http.LoginResultItem
import com.zalrebex.project.core.model.http.ServiceResult
import com.zalrebex.project.core.model.http.SignInResponse
import com.zalrebex.project.core.model.http.VirtualNetwork
import com.zalrebex.project.core.model.registr.RegistrationInfo
import com.zalrebex.project.core.services.impl.ContactsManager
import com.zalrebex.project.core.services.impl.HttpRegistrationServiceImpl
import com.zalrebex.project.core.services.impl.SignalingService
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.ZangiConfigurationEntry
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.core.utils.ZangiPermissionUtils
import com.zalrebex.project.enums.ActivityNavigation
import com.zalrebex.project.managers.LoginManager
import com.zalrebex.project.screens.settings.more.settings.ScreenMyAccount
import com.zalrebex.project.screens.sms.AppModeNotifierActivity
import com.zalrebex.project.utils.AlertDialogUtils
import com.zalrebex.project.utils.ProgressDialogUtils

import com.google.gson.Gson

import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.Locale
import java.util.UUID

/**
 * Holds the user's details and flow flags for the registration fragments, which read and write
 * them through the RegistrationManager overrides and move the flow on by calling show().
 */
class RegistrationActivity : AppModeNotifierActivity(), RegistrationManager {
    private val TAG = RegistrationActivity::class.java.canonicalName
    /**
     * Set by setPassword, including the locally generated password in GENERATE_PASSWORD;
     * setPasswordV3 sends it, and registerLogin and saveInfoAndStartEngine use it only when
     * Constants.IS_NEW_SERVER_ENABLED is false.
     */
    private var mPassword: String? = null
    /**
     * A new instance is created each time the user-ID step is shown, so this always refers to the
     * latest one.
     */
    private var enterUserIDFragment: EnterUserIDFragment? = null
    private var pinFragment: EnterPinFragment? = null

    /**
     * Records which ID path the user is on; it changes only through setRegCurrentScreenEnum,
     * onEmailSignIn and the PIN_CODE case in show().
     */
    enum class RegCurrentScreenEnum {
        NONE,
        EMAIL,
        PHONE,
        BACK_TO_EMAIL,
        BACK_TO_PHONE,
        ENTER_PIN_FOR_EMAIL
    }

    /**
     * Each name is also the fragment tag and back-stack entry name used by show(), goBackTo and
     * gettingStartedEnded. The ordinal travels as an int intent extra and is decoded by getType,
     * so reordering entries changes what existing callers request.
     */
    enum class StackEnum {
        GETTING_STARTED_SCREEN,
        ENTER_USER_ID,
        ENTER_PASSWORD_SCREEN,
        CONFIRM_FORGOTTEN_PASSWORD,
        CREATE_PASSWORD_SCREEN,
        GENERATE_PASSWORD,
        RESET_PASSWORD,
        LOGIN_USER,
        CHECK_ID_AND_PASSWORD,
        REGISTER_USER,
        PIN_CODE,
        HTTP_REGISTRATION_OK,
        STORAGE_PERMISSION_SCREEN,
        PUSH_PERMISSION_SCREEN,
        CONTACTS_PERMISSION_SCREEN,
        AUTO_PIN_SUCCESS_SCREEN,
        ADD_PROFILE_SCREEN,
        FINISH_ACTIVITY_WITH_RESULT,
        SET_PASSWORD,
        LOGIN_BY_PASSWORD;

        companion object {
            /**
             * Scans every entry for a matching ordinal. Any value outside 0 until the entry count
             * gives null; for example the -1 default used in onCreate when the extra is missing
             * returns null, and onCreate then falls back to ENTER_USER_ID.
             */
            fun getType(value: Int): StackEnum? {
                var obj: StackEnum? = null
                for (enum in StackEnum.values()) {
                    if (enum.ordinal == value) {
                        obj = enum
                    }
                }
                return obj
            }
        }
    }

    /**
     * Both CONFIRM_FORGOTTEN_PASSWORD and a direct reset end up in the RESET_PASSWORD branch of
     * show().
     */
    private fun approveNumberForgotPassword() {
        show(StackEnum.RESET_PASSWORD)
    }

    /**
     * At most one save task is tracked; saveInfoAndStartEngine cancels the previous one before
     * starting another.
     */
    private var regOkAsyncTask: AsyncTask<Void?, Void?, Void?>? = null
    private var mUserCountryName: String? = null
    private var mUserCountryIso: String? = null
    private var mUserCountryCode: String? = null
    /**
     * Raw number as entered or as returned by the server; getUserID decides whether the country
     * code is prefixed.
     */
    private var mUserNumber: String? = null
    /**
     * Never null; an empty string means no email is known yet, and getUserEmail then tries to fill
     * it from AppUserManager.
     */
    private var mUserEmail: String = ""
    /**
     * When true, a password reset leads to CREATE_PASSWORD_SCREEN; otherwise it leads to
     * GENERATE_PASSWORD. setSignInWithPassword forces it true whenever
     * Constants.IS_PASSWORD_ENABLE_IN_REGISTRATION is set.
     */
    private var mIsSignInWithPassword: Boolean = false
    /**
     * Comes from the intent. In this mode a back press on the first screen finishes the activity
     * instead of sending the app to the background, and the wrong-password dialog leads to
     * RESET_PASSWORD.
     */
    private var mIsPasswordManuallyMode: Boolean = false
    /**
     * Set after a successful password login. FINISH_ACTIVITY_WITH_RESULT finishes only when this
     * is true, and it is saved to RegistrationInfo as 1 or 0.
     */
    private var mIsGeneratedPassword: Boolean = false
    /**
     * Chooses REGISTER_USER over PIN_CODE right after a password is generated.
     */
    private var mIsNewUser: Boolean = false
    private var mIsAutoPinSuccessful: Boolean = false
    private var isForgetPassword: Boolean = false
    private var isBackForgotPage: Boolean = false
    /**
     * True only when getting started is enabled in Constants and the persisted
     * "GETTING_STARTED_IS_ENDED" flag has not been written yet; gettingStartedEnded writes that
     * flag.
     */
    private var mIsGettingStartedEnable: Boolean = Constants.IS_GETTING_STARTED_ENABLED && !ZangiConfigurationService.getBoolean("GETTING_STARTED_IS_ENDED", false)
    private var regCurrentScreenEnum: RegCurrentScreenEnum = RegCurrentScreenEnum.NONE

    /**
     * Reads the saved registration object as JSON. Both an empty value and the literal text "null"
     * count as no saved object.
     */
    private fun getRegistrationObjact(): RegistrationObjact? {
        val string = ZangiConfigurationService.getString("REGISTRATION_OBJACT", null)
        if (!TextUtils.isEmpty(string) && !string.equals("null")) {
            return Gson().fromJson(string, RegistrationObjact::class.java) as RegistrationObjact
        }
        return null
    }

    /**
     * back() is true when more than one entry is on the stack. With a single entry, the first
     * screen is never popped: manual mode finishes the activity and every other case sends the app
     * to the background. With more than two entries and a PIN_CODE fragment present but hidden,
     * the app also goes to the background instead of popping. Every path clears the saved resume
     * data afterwards.
     */
    override fun onBackPressed() {
        if (!back()) {
            if (isPasswordManuallyMode()) {
                finish()
            } else {
                AbstractZangiActivity.goToBackground()
            }
        } else if (supportFragmentManager.backStackEntryCount > 2) {
            val fragment = supportFragmentManager.findFragmentByTag(StackEnum.PIN_CODE.name)
            if (fragment != null) {
                if (fragment.isVisible) {
                    super.onBackPressed()
                } else {
                    AbstractZangiActivity.goToBackground()
                }
            } else {
                super.onBackPressed()
            }
        } else {
            super.onBackPressed()
        }
        deleteKillAppData()
    }

    /**
     * Writing null under both keys means onCreate will no longer resume at PIN_CODE on the next
     * launch.
     */
    private fun deleteKillAppData() {
        ZangiConfigurationService.putString("REGISTRATION_OBJACT", null, true)
        ZangiConfigurationService.putString("KILL_TIMER_TIME", null, true)
    }

    /**
     * Signs in with the ID, email and password gathered so far, plus device details. On success it
     * stores the returned access token and number, then either finishes or continues to
     * HTTP_REGISTRATION_OK.
     */
    private fun loginByPassword() {
        var udid = ZangiConfigurationService.getString("PHONE_UDID.com.beint.zangi.core.c.b", null)
        // The device identifier is created once and persisted, so later logins from this install
        // send the same value.
        if (udid == null) {
            udid = UUID.randomUUID().toString()
            ZangiConfigurationService.putString("PHONE_UDID.com.beint.zangi.core.c.b", udid, true)
        }
        val deviceName = Build.MANUFACTURER + " " + Build.DEVICE
        val osVersion = Build.VERSION.RELEASE
        val versionName = MainApplication.sharedInstance.versionName
        var language: String
        // The language code is URL-encoded for the request; if UTF-8 is somehow unsupported it
        // falls back to "en".
        try {
            language = URLEncoder.encode(getCurrentLanguage(), "UTF-8")
        } catch (e: UnsupportedEncodingException) {
            Log.e(TAG, e.toString())
            language = "en"
        }
        val regId = ZangiConfigurationService.getString(ZangiConfigurationEntry.PROPERTY_REG_ID, "")
        HttpRegistrationServiceImpl.getInstance().loginUserByPassword(getUserID(), getUserEmail(), getPassword(), udid, deviceName, osVersion, versionName, "4.7.2", language, "2", regId, object : IRegistrationRequestsCallBack {
            // If the resources are unavailable or the string is missing, the text stays empty and
            // the progress dialog is still shown.
            override fun onPreExecute(): Any? {
                var text: Any? = ""
                try {
                    text = resources.getString(q3.ResourceStrings.progress_text_set_verify)
                } catch (ex: IllegalStateException) {
                    Log.e(TAG, ex.message)
                } catch (ex: Resources.NotFoundException) {
                    Log.e(TAG, ex.message)
                }
                ProgressDialogUtils.showDialog(this@RegistrationActivity, "", text as String?, true)
                return null
            }

            override fun onPostExecute(result: ServiceResult<*>?): Any? {
                // The progress dialog is dismissed only while the activity is not finishing, and
                // this happens before the result is inspected.
                if (!this@RegistrationActivity.isFinishing) {
                    ProgressDialogUtils.dismissCurrentDialog()
                }
                if (result != null) {
                    if (result.isOk) {
                        val message = result.message
                        // A result flagged as ok can still carry a wrong-password message, so the
                        // message is checked before the body is cast.
                        if (message != null && message.contains("Password is wrong")) {
                            // In manual mode this leads to a password reset; otherwise it goes
                            // back to PIN entry.
                            val listener = DialogInterface.OnClickListener { _, _ ->
                                if (isPasswordManuallyMode()) {
                                    show(StackEnum.RESET_PASSWORD)
                                } else {
                                    show(StackEnum.PIN_CODE)
                                }
                            }
                            AlertDialogUtils.showAlertWithMessage(this@RegistrationActivity, q3.ResourceStrings.invalid_passweord, q3.ResourceStrings.password_not_correct_invalid, q3.ResourceStrings.button_try_again, q3.ResourceStrings.forgot_pass_btn, null, listener, false)
                        } else {
                            val response = result.body as SignInResponse
                            ZangiConfigurationService.putString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", response.accessToken)
                            ZangiConfigurationService.putString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", response.number)
                            // For email sign-in the server number becomes the user number, and
                            // getUserID returns it unchanged because the email is non-empty.
                            if (!TextUtils.isEmpty(getUserEmail())) {
                                setUserNumber(response.number)
                            }
                            val networks = response.virtualNetworkList
                            // An empty or null list from the server keeps whatever list was
                            // already held.
                            if (networks != null && !networks.isEmpty()) {
                                this@RegistrationActivity.virtualNetworkList = networks
                            }
                            // Both permission checks must pass to go straight to saving and
                            // finishing. If either fails, HTTP_REGISTRATION_OK runs its permission
                            // and profile path instead, because auto-login decides there.
                            val hasPermission = ZangiPermissionUtils.hasPermission(this@RegistrationActivity, 1006, false, null)
                            val hasStoragePermission = ZangiPermissionUtils.hasPermission(this@RegistrationActivity, 1007, false, null)
                            // Marking the password as generated lets FINISH_ACTIVITY_WITH_RESULT
                            // finish the activity instead of asking for a password.
                            setIsGeneratedPassword(true)
                            if (hasPermission && hasStoragePermission) {
                                saveInfoAndStartEngine(true, false)
                            } else {
                                show(StackEnum.HTTP_REGISTRATION_OK)
                            }
                        }
                    } else if (result.message == "User does not exist." || result.message == "Invalid ID or password." || result.message?.contains("Password is wrong") == true) {
                        val listener = DialogInterface.OnClickListener { _, _ ->
                            if (isPasswordManuallyMode()) {
                                show(StackEnum.RESET_PASSWORD)
                            } else {
                                show(StackEnum.PIN_CODE)
                            }
                        }
                        AlertDialogUtils.showAlertWithMessage(this@RegistrationActivity, q3.ResourceStrings.invalid_passweord, q3.ResourceStrings.password_not_correct_invalid, q3.ResourceStrings.button_try_again, q3.ResourceStrings.forgot_pass_btn, null, listener, false)
                    }
                } else {
                    // A null result is treated as no connection to the server.
                    AlertDialogUtils.showAlertWithMessage(this@RegistrationActivity, q3.ResourceStrings.not_connected_server_error, true)
                }
                return null
            }
        })
    }

    /**
     * Sends mPassword to the server as the account password. On success the flow moves to
     * HTTP_REGISTRATION_OK; any failure or null result shows the connection-error alert.
     */
    private fun setPasswordV3() {
        // When no user is registered yet, the user ID is stored as the display name first.
        if (!(ZangiEngineUtils.getCurrentRegisteredUserId() != null && ZangiEngineUtils.getCurrentRegisteredUserId().length != 0)) {
            ZangiConfigurationService.putString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", getUserID(), false)
        }
        // The password is read once here, so the request uses the value held at call time.
        val password = mPassword
        HttpRegistrationServiceImpl.getInstance().setPassword(password, object : IRegistrationRequestsCallBack {
            override fun onPreExecute(): Any? {
                var text: Any? = ""
                try {
                    text = resources.getString(q3.ResourceStrings.progress_text_register_login)
                } catch (ex: IllegalStateException) {
                    Log.e(TAG, ex.message)
                } catch (ex: Resources.NotFoundException) {
                    Log.e(TAG, ex.message)
                }
                ProgressDialogUtils.showDialog(this@RegistrationActivity, "", text as String?, true)
                return null
            }

            override fun onPostExecute(result: ServiceResult<*>?): Any? {
                if (result != null) {
                    if (!this@RegistrationActivity.isFinishing) {
                        ProgressDialogUtils.dismissCurrentDialog()
                    }
                    if (result.isOk) {
                        show(StackEnum.HTTP_REGISTRATION_OK)
                    } else {
                        AlertDialogUtils.showAlertWithMessage(this@RegistrationActivity, q3.ResourceStrings.not_connected_server_error, true)
                    }
                } else {
                    ProgressDialogUtils.dismissCurrentDialog()
                    AlertDialogUtils.showAlertWithMessage(this@RegistrationActivity, q3.ResourceStrings.not_connected_server_error, true)
                }
                return null
            }
        })
    }

    /**
     * isCheckOnly is true for CHECK_ID_AND_PASSWORD and false for LOGIN_USER and REGISTER_USER.
     * With the new server enabled, it sends the stored identity password instead of mPassword.
     */
    private fun registerLogin(isCheckOnly: Boolean) {
        val userID = getUserID()
        val string: String? = ZangiConfigurationService.getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", "")
        val password = if (!Constants.IS_NEW_SERVER_ENABLED) getPassword() else string
        HttpRegistrationServiceImpl.getInstance().registerLoginUser(userID, password, object : IRegistrationRequestsCallBack {
            override fun onPreExecute(): Any? {
                var text: Any? = ""
                try {
                    text = resources.getString(q3.ResourceStrings.progress_text_register_login)
                } catch (ex: IllegalStateException) {
                    Log.e(TAG, ex.message)
                } catch (ex: Resources.NotFoundException) {
                    Log.e(TAG, ex.message)
                }
                ProgressDialogUtils.showDialog(this@RegistrationActivity, "", text as String?, true)
                return null
            }

            override fun onPostExecute(result: ServiceResult<*>?): Any? {
                if (result != null) {
                    if (!this@RegistrationActivity.isFinishing) {
                        ProgressDialogUtils.dismissCurrentDialog()
                    }
                    // For an ok result: "Please verify user." (any case) leads to PIN_CODE, and
                    // any other message does nothing more. A dummy login body also leads to
                    // PIN_CODE. Otherwise the flow goes to HTTP_REGISTRATION_OK, or to
                    // RESET_PASSWORD when isCheckOnly is set.
                    if (result.isOk) {
                        if (result.message != null) {
                            if (result.message.equals("Please verify user.", ignoreCase = true)) {
                                show(StackEnum.PIN_CODE)
                            }
                        } else if (result.body != null && (result.body as LoginResultItem?)!!.isDummy) {
                            show(StackEnum.PIN_CODE)
                        } else {
                            var stackEnum: StackEnum = StackEnum.HTTP_REGISTRATION_OK
                            if (isCheckOnly) {
                                stackEnum = StackEnum.RESET_PASSWORD
                            }
                            show(stackEnum)
                        }
                    } else if (result.message == "Invalid ID or password." || result.message == "Password is wrong") {
                        val regActivity: RegistrationActivity = this@RegistrationActivity
                        // Both branches end in a reset, since CONFIRM_FORGOTTEN_PASSWORD calls
                        // approveNumberForgotPassword, which shows RESET_PASSWORD.
                        val listener = DialogInterface.OnClickListener { _, _ ->
                            if (isPasswordManuallyMode()) {
                                show(StackEnum.RESET_PASSWORD)
                            } else {
                                show(StackEnum.CONFIRM_FORGOTTEN_PASSWORD)
                            }
                        }
                        AlertDialogUtils.showAlertWithMessage(regActivity, q3.ResourceStrings.invalid_passweord, q3.ResourceStrings.password_not_correct_invalid, q3.ResourceStrings.button_try_again, q3.ResourceStrings.forgot_pass_btn, null, listener, false)
                    } else {
                        AlertDialogUtils.showAlertWithMessage(this@RegistrationActivity, q3.ResourceStrings.not_connected_server_error, true)
                    }
                } else {
                    ProgressDialogUtils.dismissCurrentDialog()
                    AlertDialogUtils.showAlertWithMessage(this@RegistrationActivity, q3.ResourceStrings.not_connected_server_error, true)
                }
                return null
            }
        })
    }

    /**
     * Hands the gathered details to LoginManager.afterLogin off the main thread, then on the main
     * thread either finishes the activity or shows the next setup screen. finishRegActivity takes
     * precedence over isCreatePasswordScreen.
     */
    private fun saveInfoAndStartEngine(finishRegActivity: Boolean, isCreatePasswordScreen: Boolean) {
        if (regOkAsyncTask != null && !regOkAsyncTask!!.isCancelled) {
            // cancel(false) does not interrupt a running doInBackground; it only stops that task's
            // onPostExecute from running.
            regOkAsyncTask!!.cancel(false)
        }
        regOkAsyncTask = object : AsyncTask<Void?, Void?, Void?>() {
            override fun doInBackground(vararg params: Void?): Void? {
                val string = ZangiConfigurationService.getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", "")
                val registrationInfo = RegistrationInfo()
                registrationInfo.userId = getUserID()
                registrationInfo.setmUserEmail(getUserEmail())
                // With the new server enabled, the stored identity password is saved instead of
                // mPassword, matching what registerLogin sends.
                registrationInfo.password = (if (Constants.IS_NEW_SERVER_ENABLED) string else getPassword())
                registrationInfo.isGeneratedPassword = (if (getIsGeneratedPassword()) 1 else 0)
                // Null entries are filtered out of the network list before it is passed on.
                LoginManager.afterLogin(registrationInfo, getUserNumber(), getCountryCode(), getCountryName(), getCountryIso(), isNewUser(), string, virtualNetworkList?.filterNotNull())
                return null
            }

            override fun onPostExecute(v: Void?) {
                super.onPostExecute(v)
                val myProfile = ZangiProfileServiceImpl.getInstance().myProfile
                // Every branch under this flag ends in finishActivityWithResult(-1,
                // SHOW_HOME_SCREEN), whatever the profile's names are; -1 is Activity.RESULT_OK.
                if (finishRegActivity) {
                    if (!this@RegistrationActivity.isFinishing) {
                        ProgressDialogUtils.dismissCurrentDialog()
                    }
                    if (myProfile != null) {
                        val firstName = myProfile.firstName
                        if (firstName == null || firstName.length == 0) {
                            val lastName = myProfile.lastName
                            if (lastName != null && lastName.length != 0) {
                                finishActivityWithResult(-1, ActivityNavigation.SHOW_HOME_SCREEN)
                                return
                            }
                        } else {
                            finishActivityWithResult(-1, ActivityNavigation.SHOW_HOME_SCREEN)
                            return
                        }
                    }
                    finishActivityWithResult(-1, ActivityNavigation.SHOW_HOME_SCREEN)
                    return
                }
                // Screens are shown in this order: the push screen if the 1017 check fails, then
                // the storage screen if the 1007 check fails, otherwise the profile screen.
                if (isCreatePasswordScreen) {
                    ZangiPermissionUtils.hasPermission(this@RegistrationActivity, 1006, false, null)
                    val storageState = ZangiPermissionUtils.hasPermission(this@RegistrationActivity, 1007, false, null)
                    if (!ZangiPermissionUtils.hasPermission(this@RegistrationActivity, 1017, false, null)) {
                        show(StackEnum.PUSH_PERMISSION_SCREEN)
                    } else if (!storageState) {
                        show(StackEnum.STORAGE_PERMISSION_SCREEN)
                    } else if (this@RegistrationActivity.mIsGettingStartedEnable) {
                        show(StackEnum.ADD_PROFILE_SCREEN)
                    } else {
                        show(StackEnum.ADD_PROFILE_SCREEN)
                    }
                } else if (myProfile == null) {
                    show(StackEnum.ADD_PROFILE_SCREEN)
                }
            }
        }
        // Runs on MainApplication.mainExecutor2 rather than the default AsyncTask executor.
        regOkAsyncTask!!.executeOnExecutor(MainApplication.mainExecutor2)
    }

    /**
     * The tag and back-stack name "ENTER_USER_ID" match StackEnum.ENTER_USER_ID.name, so goBackTo
     * and findFragmentByTag treat this the same as the show() path.
     */
    private fun showEnterUserIDFragment(isKillAppFromPhonePin: Boolean, isKillAppFromEmailPin: Boolean, userPhoneNumberOrEmail: String?) {
        enterUserIDFragment = EnterUserIDFragment()
        enterUserIDFragment!!.isKillAppFromPhonePin = isKillAppFromPhonePin
        enterUserIDFragment!!.isKillAppFromEmailPin = isKillAppFromEmailPin
        enterUserIDFragment!!.userPoneNumberOrEmail = userPhoneNumberOrEmail
        supportFragmentManager.beginTransaction().replace(q3.IdRes.registration_fragment_container, enterUserIDFragment as Fragment, "ENTER_USER_ID").addToBackStack("ENTER_USER_ID").commitAllowingStateLoss()
    }

    /**
     * Set in onCreate and used only for dimension lookups in setBackIconVisibility.
     */
    private var mContext: Context? = null
    /**
     * Filled either by setVirtualNetworkList or by a non-empty list in the password-login
     * response.
     */
    private var virtualNetworkList: List<VirtualNetwork?>? = null

    override fun forgotBtnClickToBack(isBack: Boolean?) {
        // A null argument throws here because of the non-null assertion.
        isBackForgotPage = isBack!!
    }

    override fun getForgotBtnClickToBack(): Boolean {
        return isBackForgotPage
    }

    override fun setIsForgetPassword(isForgetPassword: Boolean) {
        this.isForgetPassword = isForgetPassword
    }

    override fun getIsForgetPassword(): Boolean {
        return isForgetPassword
    }

    override fun setIsAutoPinSuccessful(isSuccessful: Boolean?) {
        // A null value leaves the previous state unchanged.
        if (isSuccessful != null) {
            mIsAutoPinSuccessful = isSuccessful
        }
    }

    override fun getIsAutoPinSuccessful(): Boolean {
        return mIsAutoPinSuccessful
    }

    fun isTablet(context: Context): Boolean {
        // Only the large and xlarge size classes count as tablets; small and normal screens do
        // not.
        val isXLarge = (context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE
        val isLarge = (context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE
        return isXLarge || isLarge
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    @SuppressLint("RestrictedApi")
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        mContext = this
        // Phones are locked to portrait; tablets keep their orientation.
        if (!isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        }
        setContentView(q3.LayoutRes.registration_activity)
        val view = findViewById<View>(q3.IdRes.toolbar_shadow)
        if (view != null) {
            view.visibility = View.GONE
        }
        toolbar = findViewById<View>(q3.IdRes.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar?.setDisplayShowTitleEnabled(false)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)
            supportActionBar?.setHomeAsUpIndicator(resources.getDrawable(q3.DrawableResources.ic_arrow_back))
        }
        // Started before show() runs, because some steps issue HTTP calls at once.
        HttpRegistrationServiceImpl.getInstance().start()
        val intent: Intent? = intent
        var type: StackEnum? = null
        if (intent != null) {
            type = StackEnum.getType(intent.getIntExtra(BUNDLE_REGISTRATION_ENUM_KEY, -1))
            val isManually = intent.getBooleanExtra(BUNDLE_REGISTRATION_IS_PASSWORD_MANUALLY_MODE, false)
            // Manual mode pre-fills the country code from ZangiEngineUtils.getZipCode() and the
            // stored phone number, and forces sign-in with a password.
            if (isManually) {
                val countryCode = ZangiEngineUtils.getZipCode()
                val s = ZangiConfigurationService.getString("IDENTITY_PHONE_NUMBER.com.beint.zangi.core.c.b", "")
                setCountryCode(countryCode)
                setUserNumber(s)
                setSignInWithPassword(true)
            }
            setPasswordManuallyMode(isManually)
        }
        var enum = type
        if (type == StackEnum.RESET_PASSWORD) {
            deleteKillAppData()
        }
        if (type == null) {
            enum = StackEnum.ENTER_USER_ID
        }
        // Getting started replaces the chosen step unless the caller asked to create a password.
        if (mIsGettingStartedEnable && !intent!!.getBooleanExtra(IS_CREATE_PASSWORD_FROM_REGISTRATION, false)) {
            enum = StackEnum.GETTING_STARTED_SCREEN
        }
        val registrationObjact = ZangiConfigurationService.getString("REGISTRATION_OBJACT", null)
        if (!TextUtils.isEmpty(registrationObjact) && !registrationObjact.equals("null")) {
            enum = StackEnum.PIN_CODE
        }
        show(enum!!)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing this keeps a later gettingStartedEnded-independent instance state from reusing
        // it after destruction.
        mIsGettingStartedEnable = false
    }

    override fun setVirtualNetworkList(list: List<VirtualNetwork>?) {
        virtualNetworkList = list
    }

    fun onEmailSignIn(regCurrentScreenEnum: RegCurrentScreenEnum?) {
        // A null screen leaves the current value. The back press that follows also clears the
        // saved resume data.
        if (regCurrentScreenEnum != null) {
            this@RegistrationActivity.regCurrentScreenEnum = regCurrentScreenEnum
        }
        onBackPressed()
    }

    override fun getVirtualNetworkList(): List<VirtualNetwork?>? {
        return virtualNetworkList
    }

    fun setRegCurrentScreenEnum(regCurrentScreenEnum: RegCurrentScreenEnum?) {
        if (regCurrentScreenEnum != null) {
            this@RegistrationActivity.regCurrentScreenEnum = regCurrentScreenEnum
        }
    }

    fun getRegCurrentScreenEnum(): RegCurrentScreenEnum {
        return regCurrentScreenEnum
    }

    override fun gettingStartedEnded() {
        // Persisting the flag keeps getting started from showing again. Popping inclusively
        // removes its entry before the user-ID screen is pushed.
        if (supportFragmentManager != null && !isFinishing) {
            ZangiConfigurationService.putBoolean("GETTING_STARTED_IS_ENDED", true, true)
            supportFragmentManager.popBackStack("GETTING_STARTED_SCREEN", FragmentManager.POP_BACK_STACK_INCLUSIVE)
            show(StackEnum.ENTER_USER_ID)
        }
    }

    override fun setConfirmButton(confirmItem: MenuItem) {
        confirmMenuItem = confirmItem
    }

    override fun getConfirmButton(): MenuItem? {
        return confirmMenuItem
    }

    /**
     * Runs one step of the flow. Screen steps replace the registration container and push an entry
     * named after the step. Action steps start HTTP calls or redirect by calling show() again.
     * commitAllowingStateLoss lets the HTTP callbacks commit even after the activity state has
     * been saved.
     */
    override fun show(se: StackEnum) {
        when (se) {
            StackEnum.SET_PASSWORD -> setPasswordV3()
            StackEnum.LOGIN_BY_PASSWORD -> loginByPassword()
            StackEnum.GETTING_STARTED_SCREEN -> {
                var gettingStartedScreen: GettingStartedScreen? = GettingStartedScreen()
                window.statusBarColor = 0
                supportFragmentManager.beginTransaction().replace(q3.IdRes.registration_fragment_container, gettingStartedScreen as Fragment, se.name).addToBackStack(se.name).commitAllowingStateLoss()
            }
            StackEnum.ENTER_USER_ID -> {
                enterUserIDFragment = EnterUserIDFragment()
                supportFragmentManager.beginTransaction().replace(q3.IdRes.registration_fragment_container, enterUserIDFragment as Fragment, se.name).addToBackStack(se.name).commitAllowingStateLoss()
            }
            StackEnum.ENTER_PASSWORD_SCREEN -> {
                var enterPasswordScreen: EnterPasswordScreen? = EnterPasswordScreen()
                supportFragmentManager.beginTransaction().replace(q3.IdRes.registration_fragment_container, enterPasswordScreen as Fragment, se.name).addToBackStack(se.name).commitAllowingStateLoss()
            }
            StackEnum.CREATE_PASSWORD_SCREEN -> {
                var createPasswordScreen: CreatePasswordScreen? = CreatePasswordScreen()
                supportFragmentManager.beginTransaction().replace(q3.IdRes.registration_fragment_container, createPasswordScreen as Fragment, se.name).addToBackStack(se.name).commitAllowingStateLoss()
            }
            StackEnum.CONFIRM_FORGOTTEN_PASSWORD -> approveNumberForgotPassword()
            StackEnum.GENERATE_PASSWORD -> {
                // The password is generated locally. New users then register; existing users go to
                // PIN entry.
                setPassword(HttpRegistrationServiceImpl.getInstance().generateCharNumericPassword())
                show(if (isNewUser()) StackEnum.REGISTER_USER else StackEnum.PIN_CODE)
            }
            StackEnum.CHECK_ID_AND_PASSWORD -> registerLogin(true)
            StackEnum.RESET_PASSWORD -> {
                deleteKillAppData()
                // The backing field is a non-null Boolean, so the null checks always take the
                // inner branch: create a password when signing in with a password, otherwise
                // generate one.
                show(if (getSignInWithPassword() != null) (if (getSignInWithPassword()!!) StackEnum.CREATE_PASSWORD_SCREEN else StackEnum.GENERATE_PASSWORD) else StackEnum.GENERATE_PASSWORD)
            }
            StackEnum.LOGIN_USER, StackEnum.REGISTER_USER -> registerLogin(false)
            StackEnum.PIN_CODE -> {
                // When returning to email and the forgot-password back flag is set, PIN entry is
                // recorded as being for email.
                if (regCurrentScreenEnum == RegCurrentScreenEnum.BACK_TO_EMAIL && getForgotBtnClickToBack()) {
                    regCurrentScreenEnum = RegCurrentScreenEnum.ENTER_PIN_FOR_EMAIL
                }
                pinFragment = EnterPinFragment()
                supportFragmentManager.beginTransaction().replace(q3.IdRes.registration_fragment_container, pinFragment as Fragment, se.name).addToBackStack(se.name).commitAllowingStateLoss()
            }
            StackEnum.AUTO_PIN_SUCCESS_SCREEN -> {
                val bundle = getBundle(StackEnum.AUTO_PIN_SUCCESS_SCREEN)
                val registrationPermissionsFragment = RegistrationPermissionsFragment()
                registrationPermissionsFragment.arguments = bundle
                supportFragmentManager.beginTransaction().replace(q3.IdRes.registration_fragment_container, registrationPermissionsFragment as Fragment, se.name).addToBackStack(se.name).commitAllowingStateLoss()
                // The save starts alongside the permissions screen. With both flags false, it only
                // adds the profile screen when no profile exists.
                saveInfoAndStartEngine(false, false)
            }
            StackEnum.CONTACTS_PERMISSION_SCREEN -> {
                val bundle2 = getBundle(StackEnum.CONTACTS_PERMISSION_SCREEN)
                val registrationPermissionsFragment2 = RegistrationPermissionsFragment()
                registrationPermissionsFragment2.arguments = bundle2
                supportFragmentManager.beginTransaction().replace(q3.IdRes.registration_fragment_container, registrationPermissionsFragment2 as Fragment, se.name).addToBackStack(se.name).commitAllowingStateLoss()
            }
            StackEnum.STORAGE_PERMISSION_SCREEN -> {
                val bundle3 = getBundle(StackEnum.STORAGE_PERMISSION_SCREEN)
                val registrationPermissionsFragment3 = RegistrationPermissionsFragment()
                registrationPermissionsFragment3.arguments = bundle3
                supportFragmentManager.beginTransaction().replace(q3.IdRes.registration_fragment_container, registrationPermissionsFragment3 as Fragment, se.name).addToBackStack(se.name).commitAllowingStateLoss()
            }
            StackEnum.PUSH_PERMISSION_SCREEN -> {
                val bundle4 = getBundle(StackEnum.PUSH_PERMISSION_SCREEN)
                val registrationPermissionsFragment4 = RegistrationPermissionsFragment()
                registrationPermissionsFragment4.arguments = bundle4
                supportFragmentManager.beginTransaction().replace(q3.IdRes.registration_fragment_container, registrationPermissionsFragment4 as Fragment, se.name).addToBackStack(se.name).commitAllowingStateLoss()
            }
            StackEnum.ADD_PROFILE_SCREEN -> {
                val bundle5 = android.os.Bundle()
                bundle5.putBoolean("is_from_registration", true)
                // The toolbar is hidden while the profile screen is shown, and the argument tells
                // ScreenMyAccount it was opened from registration.
                setToolbarVisibility(false)
                var addProfileScreen: ScreenMyAccount? = ScreenMyAccount()
                addProfileScreen!!.arguments = bundle5
                supportFragmentManager.beginTransaction().replace(q3.IdRes.registration_fragment_container, addProfileScreen as Fragment, se.name).addToBackStack(se.name).commitAllowingStateLoss()
            }
            StackEnum.HTTP_REGISTRATION_OK -> {
                deleteKillAppData()
                // With auto-login, saving ends by finishing the activity. Without it, saving
                // continues to the permission and profile screens.
                val autoLogin = LoginManager.autoLogin
                saveInfoAndStartEngine(LoginManager.autoLogin, !autoLogin)
            }
            // A generated password means the account is ready: finish and upload the keys.
            // Otherwise the user is sent to set a password first.
            StackEnum.FINISH_ACTIVITY_WITH_RESULT -> if (mIsGeneratedPassword) {
                finishActivityWithResult(-1, ActivityNavigation.SHOW_HOME_SCREEN)
                CryptManager.addKeysToServer()
            } else {
                show(if (getSignInWithPassword() != null) (if (getSignInWithPassword()!!) StackEnum.CREATE_PASSWORD_SCREEN else StackEnum.GENERATE_PASSWORD) else StackEnum.GENERATE_PASSWORD)
            }
            else -> {
            }
        }
    }

    override fun back(): Boolean {
        // One entry is the first screen, so true means there is something to go back to.
        return supportFragmentManager.backStackEntryCount > 1
    }

    override fun goBackTo(stackEnum: StackEnum): Boolean {
        // Flag 0 keeps the named entry on the stack. The pop is queued rather than run at once, so
        // the count read on the next line is the count before the pop.
        supportFragmentManager.popBackStack(stackEnum.name, 0)
        return supportFragmentManager.backStackEntryCount > 1
    }

    private fun getBundle(stackEnum: StackEnum): Bundle {
        val bundle = Bundle()
        // RegistrationPermissionsFragment receives the step under this key and uses it to tell
        // which permission screen it is.
        bundle.putSerializable("reg_permisison_id", stackEnum)
        return bundle
    }

    override fun setToolbarVisibility(visible: Boolean) {
        val supportActionBar = supportActionBar
        if (supportActionBar != null) {
            if (visible) {
                supportActionBar.show()
            } else {
                supportActionBar.hide()
            }
        }
    }

    override fun setTitle(titleId: Int) {
        val supportActionBar = supportActionBar
        supportActionBar?.setTitle(titleId)
    }

    override fun setSignInWithPassword(signInWithPassword: Boolean) {
        // The constant overrides the argument; for example, passing false while
        // Constants.IS_PASSWORD_ENABLE_IN_REGISTRATION is true still stores true.
        mIsSignInWithPassword = signInWithPassword || Constants.IS_PASSWORD_ENABLE_IN_REGISTRATION
    }

    override fun setPasswordManuallyMode(isManuallyMode: Boolean) {
        mIsPasswordManuallyMode = isManuallyMode
    }

    override fun setCountryCode(countryCode: String?) {
        mUserCountryCode = countryCode
    }

    override fun setCountryName(countryName: String?) {
        mUserCountryName = countryName
    }

    override fun setPassword(password: String?) {
        mPassword = password
    }

    override fun setCountryIso(countryIso: String?) {
        mUserCountryIso = countryIso
    }

    override fun setUserNumber(userNumber: String?) {
        mUserNumber = userNumber
    }

    override fun setUserEmail(email: String?) {
        // A null email is ignored, so the stored email cannot be reset this way.
        if (email != null) {
            mUserEmail = email
        }
    }

    override fun setIsNewUser(isNewUser: Boolean?) {
        // A null argument throws because of the non-null assertion.
        this.mIsNewUser = isNewUser!!
    }

    override fun getCountryIso(): String? {
        return mUserCountryIso
    }

    override fun getCountryCode(): String? {
        return mUserCountryCode
    }

    override fun getCountryName(): String? {
        return mUserCountryName
    }

    override fun getPassword(): String? {
        return mPassword
    }

    /**
     * An email user or a dummy number gets the number unchanged. Otherwise the country code is
     * prefixed unless the number already starts with it. For example, code "49" with number
     * "1512345" gives "491512345", while "491512345" stays as it is. A null country code matches
     * any number, leaving it unchanged.
     */
    override fun getUserID(): String? {
        val sb: String?
        if (getUserEmail().isNotEmpty() || ContactsManager.isDummyNumber(getUserNumber())) {
            sb = getUserNumber()
        } else {
            val userNumber = getUserNumber()
            val countryCode = getCountryCode()
            sb = if (userNumber != null && userNumber.startsWith(if (countryCode != null) countryCode else "")) {
                userNumber
            } else {
                val builder2 = StringBuilder()
                builder2.append(countryCode)
                builder2.append(userNumber)
                builder2.toString()
            }
        }
        return sb
    }

    override fun getUserNumber(): String? {
        return mUserNumber
    }

    override fun getUserEmail(): String {
        // If AppUserManager also returns an empty email, the lookup is repeated on each call.
        if (mUserEmail.isEmpty()) {
            mUserEmail = AppUserManager.getUserEmail()
        }
        return mUserEmail
    }

    override fun setIsGeneratedPassword(isGeneratedPassword: Boolean) {
        mIsGeneratedPassword = isGeneratedPassword
    }

    fun getIsGeneratedPassword(): Boolean {
        return mIsGeneratedPassword
    }

    override fun isPasswordManuallyMode(): Boolean {
        return mIsPasswordManuallyMode
    }

    override fun isNewUser(): Boolean {
        return mIsNewUser
    }

    override fun getSignInWithPassword(): Boolean? {
        return mIsSignInWithPassword
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        // The toolbar home arrow acts exactly like the hardware back button before the default
        // handling runs.
        if (menuItem.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(menuItem)
    }

    override fun finishActivityWithResult(code: Int?, navigation: ActivityNavigation?) {
        // Signaling is restarted before the result is set, so the caller resumes with a fresh
        // connection.
        SignalingService.stop()
        SignalingService.start()
        val intent = Intent()
        intent.putExtra(BUNDLE_REGISTRATION_FINISH_RESULT_KEY, navigation)
        Log.d(TAG, "REGISTRATION  finishActivityWithResult() getParent() == null? " + (this.parent == null))
        // An activity embedded in a parent reports its result through the parent. A null code
        // throws because of the non-null assertion.
        if (this.parent == null) {
            setResult(code!!, intent)
        } else {
            this.parent.setResult(code!!, intent)
        }
        finish()
    }

    /**
     * Returns the stored language code unless it is "default". In that case it returns the device
     * language if it is listed in language_cod, otherwise "en"; for example, a device language
     * missing from the list gives "en".
     */
    fun getCurrentLanguage(): String {
        val string = ZangiConfigurationService.getString(Constants.LANGUAGE_CODE, "default") ?: "default"
        val allLanguages = resources.getStringArray(q3.ArrayResources.language_cod).toList()
        if (string == "default") {
            val defaultLanguage = Locale.getDefault().language
            return if (allLanguages.contains(defaultLanguage)) defaultLanguage else "en"
        }
        return string
    }

    override fun setBackIconVisibility(isVisible: Boolean?) {
        // A null value changes nothing. Otherwise the up arrow is toggled and the toolbar's left
        // inset switches between two margins; a missing context gives an inset of 0.
        if (isVisible != null) {
            supportActionBar?.setDisplayHomeAsUpEnabled(isVisible)
            if (isVisible) {
                if (toolbar != null) {
                    toolbar!!
                            .setContentInsetsAbsolute(mContext?.resources?.getDimensionPixelOffset(q3.DimenResources.left_margin_from_screen_edge) ?:0, 0)
                }
            } else if (toolbar != null) {
                toolbar!!
                        .setContentInsetsAbsolute(mContext?.resources?.getDimensionPixelOffset(q3.DimenResources.registartion_screen_margin_left) ?: 0, 0)
            }
        }
    }

    /**
     * Intent extra keys: onCreate reads the step ordinal and the manual-mode and create-password
     * flags, and finishActivityWithResult writes the navigation result.
     */
    companion object {
        const val BUNDLE_REGISTRATION_FINISH_RESULT_KEY = "BUNDLE_REGISTRATION_FINISH_RESULT_KEY"
        const val BUNDLE_REGISTRATION_ENUM_KEY = "BUNDLE_REGISTRATION_ENUM_KEY"
        const val BUNDLE_REGISTRATION_IS_PASSWORD_MANUALLY_MODE = "BUNDLE_REGISTRATION_IS_PASSWORD_MANUALLY_MODE"
        const val HTTP_REGISTRATION_ACTIVITY_REQUEST_CODE = 4854
        const val IS_CREATE_PASSWORD_FROM_REGISTRATION = "IS_CREATE_PASSWORD"
        const val IS_SIGN_IN_TO_ANOTHER_ACCOUNT = "IS_SIGN_IN_TO_ANOTHER_ACCOUNT"
    }

    /**
     * Set by a fragment through setConfirmButton so other fragments can reach the same menu item
     * through getConfirmButton.
     */
    private var confirmMenuItem: MenuItem? = null
    /**
     * Assigned in onCreate; setBackIconVisibility adjusts its content insets.
     */
    private var toolbar: Toolbar? = null
}
