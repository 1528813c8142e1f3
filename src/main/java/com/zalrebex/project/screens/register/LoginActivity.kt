/*
 * Builds each sign-in page in code and moves between pages by rebuilding the whole content view in
 * invalidateScreen, keyed on the screen field. The number and e-mail PIN pages are driven by
 * EnterEmailScreenViewModel through the emailPage delegate, and registration and plain sign-in by
 * RegistrationScreenViewModel and SignInViewModel, which answer through this activity's listener
 * methods. The user gathered so far is kept in userData and handed as JSON to RegistrationActivity
 * for the PIN or password step; an OK result from that step is passed up and this activity
 * finishes. registerOk and signInOk end a Google sign-in here by logging the user in and returning
 * the home-screen navigation.
 */
package com.zalrebex.project.screens.register

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import com.google.gson.Gson
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.model.contact.Profile
import com.zalrebex.project.core.model.country.Country
import com.zalrebex.project.core.model.registr.RegistrationInfo
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.enums.ActivityNavigation
import com.zalrebex.project.google.GoogleSignInStandIn
import com.zalrebex.project.managers.LoginManager
import com.zalrebex.project.screens.BaseFragmentActivity
import com.zalrebex.project.screens.sms.AppModeNotifierActivity
import com.zalrebex.project.screens.utils.ScreenCountryList
import com.zalrebex.project.utils.ProgressDialogUtils
import resources.ResourceArrays
import resources.ResourceStrings
import java.util.Locale

/**
 * The sign-in pages of a user who has an account: sign in with a number or e-mail (SIGN_IN), sign
 * up with an e-mail (REGISTER), either of them with a Google account, and the number / e-mail PIN
 * pages (Phone, Email). A PIN or password step continues in RegistrationActivity; a Google sign-in
 * ends here. MainActivity opens it, for request 4854, when this device had an account before.
 */
class LoginActivity : AppModeNotifierActivity(), LoginPagesListener, RegistrationScreenListener, SignInListener {

    /**
     * Phone and Email are the PIN pages and have no Google button; REGISTER takes only an e-mail,
     * and SIGN_IN a number or an e-mail.
     */
    enum class ScreenEnum {
        Phone,
        Email,
        REGISTER,
        SIGN_IN
    }

    /**
     * confirm, the bottom link and the Google result all branch on this value, so invalidateScreen
     * sets it before it builds the views.
     */
    private var screen = ScreenEnum.SIGN_IN
    /**
     * Each model is fetched from this activity's ViewModelProvider on first use, so a page's model
     * is only created once that page is opened.
     */
    private val emailModel by lazy { ViewModelProvider(this).get(EnterEmailScreenViewModel::class.java) }
    private val registrationModel by lazy { ViewModelProvider(this).get(RegistrationScreenViewModel::class.java) }
    private val signInModel by lazy { ViewModelProvider(this).get(SignInViewModel::class.java) }

    /**
     * Replaced on every invalidateScreen; emailPage reads and writes these fields, so it must not
     * be used before the first build in onCreate.
     */
    private lateinit var countryName: TextView
    private lateinit var countryCode: EditText
    private lateinit var userId: EditText
    /**
     * All null at the start; setUserData, setRegisterObject and the Google path each replace it
     * whole, and openRegistration and finishWithGoogleAccount read it.
     */
    private var userData = RegistrationObjact(null, null, null, null, null, false, null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // screen already defaults to SIGN_IN, but this call is what builds the first content view
        // and loads the sign-in model.
        invalidateScreen(ScreenEnum.SIGN_IN)
    }

    /**
     * Discards the old views and builds the page anew, so text typed on the previous page is not
     * carried over; the page's model is loaded last, after the fields that emailPage touches
     * exist.
     */
    fun invalidateScreen(screen: ScreenEnum) {
        this.screen = screen
        val pinPage = screen == ScreenEnum.Phone || screen == ScreenEnum.Email
        setTitle(if (screen == ScreenEnum.REGISTER) ResourceStrings.sign_up else ResourceStrings.sign_in)
        countryName = TextView(this).apply {
            setPadding(0, 16.getDp(), 0, 16.getDp())
            setOnClickListener { emailModel.clickCountryName() }
            // The country row is shown only on the Phone page.
            visibility = if (screen == ScreenEnum.Phone) View.VISIBLE else View.GONE
        }
        countryCode = EditText(this).apply {
            setHint(ResourceStrings.code)
            inputType = InputType.TYPE_CLASS_NUMBER
            // Copies the visibility of countryName, so countryName must be built first.
            visibility = countryName.visibility
        }
        userId = EditText(this).apply {
            // Email and REGISTER both fall through to the e-mail hint.
            setHint(when (screen) {
                ScreenEnum.Phone -> ResourceStrings.enter_phone_number
                ScreenEnum.SIGN_IN -> ResourceStrings.number_or_email
                else -> ResourceStrings.email
            })
            // Only Phone gets the phone keypad; every other page gets an e-mail text field,
            // SIGN_IN included, even though it also accepts numbers.
            inputType = if (screen == ScreenEnum.Phone) InputType.TYPE_CLASS_PHONE else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24.getDp(), 24.getDp(), 24.getDp(), 0)
            addView(countryName)
            addView(countryCode)
            addView(userId)
            addView(Button(context).apply {
                setText(if (screen == ScreenEnum.REGISTER) ResourceStrings.sign_up else ResourceStrings.continue_txt)
                setOnClickListener { confirm() }
            })
            // With no Google button on the PIN pages, onActivityResult only has to tell REGISTER
            // from SIGN_IN.
            if (!pinPage) addView(Button(context).apply {
                setText(ResourceStrings.google_sign_in)
                setOnClickListener { startActivityForResult(GoogleSignInStandIn.signInIntent(this@LoginActivity), GOOGLE_SIGN_IN_REQUEST_CODE) }
            })
            // SIGN_IN links to REGISTER, Phone asks the model to switch to e-mail, and Email or
            // REGISTER go back to SIGN_IN.
            addView(link(when (screen) {
                ScreenEnum.SIGN_IN -> ResourceStrings.sign_up
                ScreenEnum.Phone -> ResourceStrings.registration_screen_swich_button_email
                else -> ResourceStrings.sign_in
            }) {
                when (screen) {
                    ScreenEnum.SIGN_IN -> invalidateScreen(ScreenEnum.REGISTER)
                    ScreenEnum.Phone -> emailModel.clickUseEmail()
                    else -> invalidateScreen(ScreenEnum.SIGN_IN)
                }
            })
            // Only SIGN_IN offers the PIN route, and it opens the Phone page.
            if (screen == ScreenEnum.SIGN_IN) addView(link(ResourceStrings.sign_in_with_pin) { invalidateScreen(ScreenEnum.Phone) })
        })
        when (screen) {
            // Both PIN pages share one model, which gets emailPage as its view.
            ScreenEnum.Phone, ScreenEnum.Email -> emailModel.loadModel(this, emailPage)
            ScreenEnum.REGISTER -> registrationModel.loadModel(this)
            ScreenEnum.SIGN_IN -> signInModel.loadModel()
        }
    }

    /** The number / e-mail PIN pages, as EnterEmailScreenViewModel drives them. */
    private val emailPage = object : EnterEmailScreenViewModelDelegate {
        // Both listener calls act on the countryCode field of the page that was built last.
        override fun setCountryCodeListener(textWatcher: TextWatcher?) = countryCode.addTextChangedListener(textWatcher)

        override fun removeCountryCodeListener(textWatcher: TextWatcher?) = countryCode.removeTextChangedListener(textWatcher)

        override fun setCountryNameAndCountryCode(countryName: String, countryCode: String) {
            this@LoginActivity.countryName.text = countryName
            this@LoginActivity.countryCode.setText(countryCode)
        }

        override fun setCountryName(countryName: String) {
            this@LoginActivity.countryName.text = countryName
        }

        // Opens ScreenCountryList inside BaseFragmentActivity; the chosen country comes back to
        // onActivityResult under COUNTRY_REQUEST_CODE.
        override fun showCountryLis() {
            startActivityForResult(
                Intent(this@LoginActivity, BaseFragmentActivity::class.java).putExtra(BaseFragmentActivity.FRAGMENT_CLASS, ScreenCountryList::class.java.name),
                COUNTRY_REQUEST_CODE
            )
        }

        override fun showNumberInvalidMessage(message: Int) = showToast(message)

        // Shown as a progress dialog, which hideCurrentDialog closes.
        override fun showInfoDialog(message: Int) = showProgress(message)

        override fun hideCurrentDialog() = ProgressDialogUtils.dismissCurrentDialog()

        override fun showNoUserDialog() = alert(getString(ResourceStrings.user_not_exist))

        // The registration is stored first so that openRegistration sends it; both steps run only
        // when OK is tapped.
        override fun showNoLongerDialog(registrationObjact: RegistrationObjact) = alert(getString(ResourceStrings.sign_in_by_pin_text)) {
            setRegisterObject(registrationObjact)
            goToPinScreen()
        }

        override fun showInvalidEmailPopap() = showInvalidEmail()

        override fun invalidateScreen(screen: ScreenEnum) = this@LoginActivity.invalidateScreen(screen)

        override fun goToPasswordScreen() = this@LoginActivity.goToPasswordScreen()

        override fun goToPinScreen() = this@LoginActivity.goToPinScreen()

        override fun setUserData(regionCode: String, dialCode: String, countryName: String, phone: String, email: String) =
            this@LoginActivity.setUserData(regionCode, dialCode, countryName, phone, email)

        // Trimmed, so spaces around the typed id are not passed to the model.
        override fun getUserId(): String? = userId.text.toString().trim()

        override fun setRegistrationObject(registrationObjact: RegistrationObjact) = setRegisterObject(registrationObjact)

        // Only moves focus to the id field.
        override fun showKeyPad() {
            userId.requestFocus()
        }

        override fun hideKeyPad() {
            userId.clearFocus()
        }
    }

    /**
     * The title is left empty, so only the message is shown;
     * ProgressDialogUtils.dismissCurrentDialog closes it.
     */
    private fun showProgress(message: Int) = ProgressDialogUtils.showDialog(this, "", getString(message), true)

    private fun showInvalidEmail() = alert(getString(ResourceStrings.alert_message_when_email_not_valid))

    /**
     * Both steps run in RegistrationActivity, which openRegistration starts.
     */
    override fun goToPasswordScreen() = openRegistration(RegistrationActivity.StackEnum.ENTER_PASSWORD_SCREEN)

    override fun goToPinScreen() = openRegistration(RegistrationActivity.StackEnum.PIN_CODE)

    /**
     * A padded, clickable text used for the links that switch pages.
     */
    private fun link(text: Int, onClick: () -> Unit) = TextView(this).apply {
        setText(text)
        setPadding(0, 16.getDp(), 0, 16.getDp())
        setOnClickListener { onClick() }
    }

    /**
     * The PIN pages ignore this id, and their model reads the field through getUserId instead.
     */
    private fun confirm() {
        val id = userId.text.toString().trim()
        when (screen) {
            ScreenEnum.Phone, ScreenEnum.Email -> emailModel.confirmEndDone(screen)
            // REGISTER accepts only an e-mail; any other text gets the invalid-email alert and no
            // request is made.
            ScreenEnum.REGISTER -> if (registrationModel.emailValidate(id)) {
                showProgress(ResourceStrings.progress_text_check_number)
                registrationModel.checkUserRegistrationStatus(id, this)
            } else {
                showInvalidEmail()
            }
            // numberValidate decides the last argument, 1 for text it accepts as a number and 0
            // otherwise; text that passes neither check gets the invalid-email alert, even when a
            // number was meant.
            ScreenEnum.SIGN_IN -> if (signInModel.emailValidate(id) || signInModel.numberValidate(id)) {
                showProgress(ResourceStrings.progress_text_check_number)
                signInModel.checkUserRegistrationStatus(id, this, if (signInModel.numberValidate(id)) 1 else 0)
            } else {
                showInvalidEmail()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results are dropped here, so a cancelled Google sign-in shows no
        // progress and changes nothing.
        if (resultCode != Activity.RESULT_OK) return
        when (requestCode) {
            // A missing extra passes a null Country to the model.
            COUNTRY_REQUEST_CODE -> emailModel.setCountry(data?.getSerializableExtra("com.vrmessaging.vrapp.active_country_new") as Country?, false)
            GOOGLE_SIGN_IN_REQUEST_CODE -> {
                showProgress(ResourceStrings.progress_text_register_login)
                val account = GoogleSignInStandIn.getSignedInAccountFromIntent(data)
                // REGISTER sends the account to the registration model, and any other page sends
                // it to the sign-in model.
                if (screen == ScreenEnum.REGISTER) {
                    registrationModel.startRegistrationProcessWithGoogle(account, this)
                } else {
                    signInModel.startRegistrationProcessWithGoogle(account, this)
                }
            }
            HTTP_REGISTRATION_REQUEST_CODE -> {
                // RegistrationActivity has finished the flow; its result data is passed up
                // unchanged and this activity closes as well.
                setResult(Activity.RESULT_OK, data)
                finish()
            }
        }
    }

    /**
     * The step travels as its ordinal, so RegistrationActivity must read it with the same
     * StackEnum order; userData travels as JSON under REGISTRATION_USER, which restoreRegistration
     * reads before the stored REGISTRATION_OBJACT.
     */
    private fun openRegistration(step: RegistrationActivity.StackEnum) {
        val intent = Intent(this, RegistrationActivity::class.java)
            .putExtra(RegistrationActivity.BUNDLE_REGISTRATION_ENUM_KEY, step.ordinal)
            .putExtra(RegistrationActivity.IS_CREATE_PASSWORD_FROM_REGISTRATION, true)
            .putExtra(REGISTRATION_USER, Gson().toJson(userData))
        startActivityForResult(intent, HTTP_REGISTRATION_REQUEST_CODE)
    }

    /** A Google account signed in on the server: the user is logged in with the token it gave. */
    private fun finishWithGoogleAccount(isRegister: Boolean) {
        // Null when nothing is stored under this key; the same value serves as both the password
        // and the token.
        val token = ZangiConfigurationService.getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", null)
        val info = RegistrationInfo().apply {
            userId = userData.number
            setmUserEmail(userData.email)
            password = token
        }
        // The UI work is posted to mainHandler only after afterLogin has returned, so the activity
        // finishes once the login is done.
        MainApplication.mainExecutor2.execute {
            LoginManager.afterLogin(info, userData.number, userData.countryCode, userData.countryName, userData.countryIso, isRegister, token, null)
            MainApplication.mainHandler.post {
                ProgressDialogUtils.dismissCurrentDialog()
                // Tells the caller to show the home screen.
                setResult(Activity.RESULT_OK, Intent().putExtra(RegistrationActivity.BUNDLE_REGISTRATION_FINISH_RESULT_KEY, ActivityNavigation.SHOW_HOME_SCREEN))
                finish()
            }
        }
    }

    private fun alert(message: CharSequence?, onOk: (() -> Unit)? = null) {
        // No dialog is built for an activity that is finishing.
        if (isFinishing) return
        // onOk runs only on the positive button, so a dialog closed any other way calls nothing.
        AlertDialog.Builder(this).setMessage(message).setPositiveButton(ResourceStrings.ok) { _, _ -> onOk?.invoke() }.show()
    }

    override fun setUserData(regionCode: String, dialCode: String, countryName: String, phone: String, email: String) {
        // The dial code is put in front unless it is already there: dial code 374 with phone
        // 91123456 gives 37491123456, phone 37491123456 stays as it is, and an empty phone stays
        // empty.
        val number = if (phone.isEmpty() || phone.startsWith(dialCode)) phone else dialCode + phone
        // userId is the number, or the e-mail when there is no number; isNewUser is always false
        // here.
        userData = RegistrationObjact(number, email, number.ifEmpty { email }, dialCode, regionCode, false, countryName)
    }

    override fun setRegisterObject(registrationObjact: RegistrationObjact) {
        userData = registrationObjact
        // Also persisted, so a killed app can rebuild the registration through
        // restoreRegistration; EnterPinFragment's change-number link clears it.
        ZangiConfigurationService.putString("REGISTRATION_OBJACT", Gson().toJson(registrationObjact), true)
    }

    override fun getCurrentLanguage(): String {
        // A stored language other than default wins. Otherwise the device language is used only if
        // language_cod lists it, so a device set to an unlisted language gets en.
        val language = ZangiConfigurationService.getString(Constants.LANGUAGE_CODE, "default") ?: "default"
        if (language != "default") return language
        val device = Locale.getDefault().language
        return if (resources.getStringArray(ResourceArrays.language_cod).contains(device)) device else "en"
    }

    override fun showToast(message: Int) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

    // The PIN and password steps tell a number from an e-mail by the user data itself.
    override fun setLoginBy() {}

    override fun setLoginBy(loginBy: Int) {}

    override fun showAlertDialog(message: String?, cancelable: Boolean) = alert(message)

    override fun showAlert(message: String?, cancelable: Boolean) = alert(message)

    /**
     * After OK, an existing user is moved to the SIGN_IN page.
     */
    override fun showUserExistAlertDialog() = alert(getString(ResourceStrings.user_exists)) { invalidateScreen(ScreenEnum.SIGN_IN) }

    /**
     * After OK, an unknown user is moved to the REGISTER page.
     */
    override fun showNotExistUserPopup() = alert(getString(ResourceStrings.user_not_exist)) { invalidateScreen(ScreenEnum.REGISTER) }

    override fun setUserDataWithGoogleSignIn(profile: Profile?, number: String, email: String) {
        // Keeps the country fields already known and uses the number as the user id.
        userData = RegistrationObjact(number, email, number, userData.countryCode, userData.countryIso, false, userData.countryName)
        // A null profile leaves the current profile as it is.
        if (profile != null) ZangiProfileServiceImpl.getInstance().myProfile = profile
    }

    /**
     * The flag tells afterLogin whether this was a registration or a sign-in.
     */
    override fun registerOk() = finishWithGoogleAccount(true)

    override fun signInOk() = finishWithGoogleAccount(false)

    companion object {
        // Public because restoreRegistration reads this extra.
        const val REGISTRATION_USER = "com.vrmessaging.vrapp.REGISTRATION_USER"
        private const val COUNTRY_REQUEST_CODE = 1915
        private const val GOOGLE_SIGN_IN_REQUEST_CODE = 9001
        // The same code as RegistrationActivity's own constant, so that activity's result is
        // matched here.
        private const val HTTP_REGISTRATION_REQUEST_CODE = RegistrationActivity.HTTP_REGISTRATION_ACTIVITY_REQUEST_CODE
    }
}
