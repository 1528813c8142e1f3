/*
 * Runs a registration screen where the user enters a phone number with a country code, or an email
 * address, and then has it checked by the server before moving to the next registration step.
 * onCreateView builds an EnterUserIdUI view, wires its fields through findWidget, sets the host
 * RegistrationActivity to the PHONE state and may ask the server for a location to prefill the
 * country. The floating button or the Done key runs confirmAndDone. It validates the input,
 * fetches a location first when no country is known, and then calls continueButtonFunctional,
 * which uses checkNumberV3 or checkNumber depending on Constants.IS_NEW_SERVER_ENABLED. Results
 * lead to a confirmation dialog or to endWork, which stores the entered data on the activity and
 * shows the chosen stack screen. The activity's RegCurrentScreenEnum is shared state that most
 * steps read to choose between the email path and the phone path.
 */
package com.zalrebex.project.screens.register

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.os.AsyncTask
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView

import com.zalrebex.project.Engine
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.interfaces.IRegistrationRequestsCallBack
import com.zalrebex.project.core.model.country.Country
import com.zalrebex.project.core.model.http.ServiceResult
import com.zalrebex.project.core.services.impl.CommonStorageServiceImpl
import com.zalrebex.project.core.services.impl.HTTPServices
import com.zalrebex.project.core.services.impl.HttpRegistrationServiceImpl
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.core.services.impl.ZangiHTTPServices
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.core.utils.ZangiFileUtils
import com.zalrebex.project.keypadUtils.ZKeyboardHeightObserver
import com.zalrebex.project.keypadUtils.ZKeyboardHeightProvider
import com.zalrebex.project.managers.ContactsManagerHelper
import com.zalrebex.project.screens.BaseFragmentActivity
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ui.EnterUserIdUI
import com.zalrebex.project.screens.utils.ScreenCountryList
import com.zalrebex.project.screens.utils.setUITextDirection
import com.zalrebex.project.utils.AlertDialogUtils
import com.zalrebex.project.utils.ProgressDialogUtils
import com.zalrebex.project.utils.ProjectUtils

import com.google.gson.Gson

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import appres.IdRes
import appres.ResourceStrings

import kotlin.math.abs

/**
 * Acts as the click listener for the email/phone switch button and as the keyboard height observer
 * that moves the floating button above the keypad.
 */
class EnterUserIDFragment : BaseScreen(), View.OnClickListener, ZKeyboardHeightObserver {
  /**
   * Assigned in onCreateView from the host activity. Until then it is null, and every call made
   * through it with ?. does nothing.
   */
  internal var activity: RegistrationActivity? = null
  /**
   * Set by userIdTextWatcher and cleared in onClick when switching to phone with an empty country
   * code. setButtonState combines it with is_country_selected.
   */
  private var is_user_id_filled: Boolean = false
  /**
   * Set only by setCountry. It is true for a real country, or for no country while the state is
   * EMAIL.
   */
  private var is_country_selected: Boolean = false
  /**
   * Controls whether a server location result may still set the country. It starts true. It is
   * cleared when the user edits the code field, picks a country, or when getLocation applies a
   * result. INTERNET_CONECTION_FAILED sets it back to true.
   */
  private var is_autodetection_valid = true
  /**
   * Enabled or disabled only by setButtonState. All calls on it are null-safe.
   */
  private var continueBtn: MenuItem? = null

  private var tvSubTitle: TextView? = null

  /**
   * ISO of the applied country, written by setCountry whenever the country is non-null. When it is
   * empty, confirmAndDone fetches a location before continuing.
   */
  private var mCountryIso: String? = null
  /**
   * Localized dialing code, written by setCountry only in non-silent mode. When it is empty,
   * confirmAndDone also fetches a location first.
   */
  private var mCountryCode: String? = null

  private var switchScreenButton: TextView? = null
  private var enterUiIDItem: EnterUserIdUI? = null
  private var etTextEmail: EditText? = null

  private var rootView: View? = null

  private var userIdEditTxt: EditText? = null
  /**
   * Prefills the email field when it is non-empty and not numeric, and the phone field when it
   * does not contain "@". onClick clears it on every switch.
   */
  var userPoneNumberOrEmail: String? = null
  private var countryCodeEditTxt: EditText? = null
  private var countryNameTxtV: TextView? = null
  /**
   * When true, onCreateView restores the phone layout and state after the default setup.
   */
  var isKillAppFromPhonePin: Boolean = false
  /**
   * Checked only when isKillAppFromPhonePin is false. It restores the email layout and the EMAIL
   * state.
   */
  var isKillAppFromEmailPin: Boolean = false

  /**
   * Time in milliseconds of the latest continueButtonFunctional call.
   */
  private var clickTIme: Long = 0

  private var keyboardHeightProvider: ZKeyboardHeightProvider? = null
  /**
   * Sum of the keyboard height and the absolute stored negative offset, written on each positive
   * height report.
   */
  private var keypadMaxHeight: Int = 0
  /**
   * Holds the last negative height reported while the button's bottom margin is at most 90dp. It
   * is subtracted from later positive heights.
   */
  private var negativeHeight: Int? = null

  /**
   * Alpha fade from 0.2 to 1.0 over 250 ms, built in onCreateView.
   */
  var animation: AlphaAnimation? = null

  private val TAG = EnterUserIDFragment::class.java.getCanonicalName()

  // 1915 is the request code used for the country list screen
  internal var chooseCountryClickListener: View.OnClickListener = View.OnClickListener {
    showCountryListFragment(
      ScreenCountryList::class.java, BaseFragmentActivity::class.java,
      Intent(Constants.COUNTRY_ITEM_CKICK)
        .putExtra(Constants.AFTER_COUNTRY_ITEM_CKICK, 0),
      1915
    )
  }

  /**
   * Slides the floating button up by the keyboard height, corrected by any negative height
   * recorded earlier. Example: negativeHeight = -40 and keypadHeight = 600 give translationY =
   * -(600 - (-40)) = -640 and keypadMaxHeight = 640. A height of zero or less slides the button
   * back to 0. Both animations last 310 ms.
   */
  private fun changeFloatingActionButtonPosition(keypadHeight: Int) {
    val layoutParams = enterUiIDItem?.floatingActionButton?.layoutParams

    // The !! throws if the button has no layout params or if they are not
    // FrameLayout.LayoutParams.
    val layoutParam = (layoutParams as? FrameLayout.LayoutParams)!!

    // A negative report is recorded only while the button sits low, at a bottom margin of 90dp or
    // less.
    if (layoutParam.bottomMargin <= 90.getDp() && keypadHeight < 0) {
      negativeHeight = keypadHeight
    }

    if (keypadHeight > 0) {
      keypadMaxHeight = abs(negativeHeight ?: 0) + keypadHeight
    }

    if (keypadHeight <= 0) {
      enterUiIDItem?.floatingActionButton?.animate()?.translationY(0f)?.let {
        it.setDuration(310)
        it.setStartDelay(0)
        it.start()
      }
    } else {
      enterUiIDItem?.floatingActionButton?.animate()?.translationY(-(keypadHeight - (negativeHeight ?: 0)).toFloat())?.let {
        it.setDuration(310)
        it.setStartDelay(0)
        it.start()
      }
    }

    // Sets the same params object back on the button. setLayoutParams requests a new layout.
    enterUiIDItem?.floatingActionButton?.layoutParams = layoutParam
  }

  /**
   * Attached to both the phone field and the email field. The flag becomes true when the edited
   * field has text, and otherwise falls back to the phone field's length. Example: the email is
   * cleared while the phone field holds "55", so the flag stays true.
   */
  private val userIdTextWatcher = object : TextWatcher {
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(editable: Editable) {
      is_user_id_filled = if (editable.length > 0) true else (userIdEditTxt?.getText()?.length ?: 0) > 0
      setButtonState()
    }
  }

  /**
   * Receives values that continueButtonFunctional already parsed with toLong. A code or number
   * that failed to parse arrives as null, so the phone path returns false through the empty-number
   * branch with no message.
   */
  private fun checkUserNumberOrEmail(userNumber: String?, countryCode: String?): Boolean {
    var userNumber = userNumber
    // In EMAIL and BACK_TO_EMAIL every check is skipped and the result is true. Otherwise the number must be
    // non-empty and numeric, the country code non-empty, and the E.164 form non-empty. An empty
    // number only refreshes the button state and shows no message.
    if (activity?.getRegCurrentScreenEnum() == RegistrationActivity.RegCurrentScreenEnum.BACK_TO_EMAIL || activity?.getRegCurrentScreenEnum() == RegistrationActivity.RegCurrentScreenEnum.EMAIL) {
      return true
    } else if (TextUtils.isEmpty(userNumber)) {
      setButtonState()
      return false
    } else if (!ProjectUtils.isNumeric(userNumber)) {
      showInfoMessage(ResourceStrings.invalid_number_new)

      return false
    } else if (TextUtils.isEmpty(countryCode)) {
      showInfoMessage(ResourceStrings.choose_country_to_join)
      return false
    } else {
      // The number is rebuilt as E.164 without the plus sign. An empty conversion result is
      // reported as an invalid number below.
      userNumber = ZangiEngineUtils.getE164WithoutPlus(userNumber, countryCode, false)
    }
    if (TextUtils.isEmpty(userNumber)) {
      showInfoMessage(ResourceStrings.invalid_number_new)

      return false
    } else {
      return true
    }
  }

  /**
   * Attached to the country code field. Each edit starts a country search for the current text.
   * setCountry removes this watcher while it writes the field, so text set by code starts no
   * search.
   */
  private val textWatcher = object : TextWatcher {
    private var searchAsyncTask: AsyncTask<*, *, *>? = null

    override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
      // Any edit, typed or programmatic, stops a later location result from overwriting the
      // country.
      is_autodetection_valid = false
    }

    override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {

    }

    override fun afterTextChanged(editable: Editable) {
      searchCountry(editable)
    }

    private fun searchCountry(editable: Editable) {
      // cancel(false) lets a running task finish its background work but marks it cancelled.
      // AsyncTask then calls onCancelled instead of onPostExecute, so only the newest search
      // delivers a result.
      if (searchAsyncTask != null && !searchAsyncTask!!.isCancelled)
        searchAsyncTask!!.cancel(false)

      // The fragment is passed to the task, and the task runs on the shared request executor.
      searchAsyncTask = SearchCountryTask(this@EnterUserIDFragment)
        .executeOnExecutor(MainApplication.requestServiceExecutor, editable)
    }
  }

  /**
   * Shows a progress dialog, normalizes the code and number, validates them and sends the check
   * request. Every branch that ends without a dialog or screen change dismisses the progress
   * dialog. In email mode userId is null, so only the country code is parsed.
   */
  private fun continueButtonFunctional(countryCode: String, userId: String?, email: String?, countryName: String, iso: String?) {
    // Sets ContactsManagerHelper.downloadBlockedContacts to true on each continue attempt.
    ContactsManagerHelper.downloadBlockedContacts = true
    var progressText = ""
    try {
      // Fragment.getResources throws IllegalStateException when the fragment is detached.
      // progressText then stays empty.
      progressText = resources.getString(ResourceStrings.progress_text_check_number)
    } catch (e: IllegalStateException) {
      Log.e(TAG, e.message)
    } catch (e: Resources.NotFoundException) {
      Log.e(TAG, e.message)
    }

    activity?.let {
      if (!it.isFinishing())
        ProgressDialogUtils.showDialog(it, "", progressText, true)
    }
    clickTIme = System.currentTimeMillis()
    var user_countryCode: String? = null
    var user_phoneNumber: String? = null
    try {
      // toLong().toString() removes leading zeros and a leading plus sign. Example: "+374" becomes
      // "374" and "091234567" becomes "91234567". Text that is not a number makes both values
      // null.
      user_countryCode = countryCode.toLong().toString()
      if (userId != null)
        user_phoneNumber = userId.toLong().toString()
    } catch (ex: java.lang.NumberFormatException) {
      user_countryCode = null
      user_phoneNumber = null
    }

    if (checkUserNumberOrEmail(user_phoneNumber, user_countryCode)) {
      if (isOnline) {
        hideKeyPad(userIdEditTxt)
        if (Constants.IS_NEW_SERVER_ENABLED) {
          // Sends the number, the email and the code in one request. The body decides the result:
          // "INVALID" means a bad number, "true" means sign in with a password, and any other body
          // means no password.
          HttpRegistrationServiceImpl.getInstance().checkNumberV3(user_phoneNumber, email, user_countryCode, object : IRegistrationRequestsCallBack {
            override fun onPreExecute(): Any? {
              val currentActivity = getActivity()
              if (currentActivity != null && !currentActivity.isFinishing)
                ProgressDialogUtils.showDialog(currentActivity, "", progressText, true)
              Log.i(TAG, "REGISTRATION onPreExecute")
              return null
            }

            override fun onPostExecute(o: ServiceResult<*>?): Any? {
              if (o != null) {
                if (o.isOk) {
                  val body = o.getBody()
                  if (body == "INVALID") {
                    showInfoMessage(ResourceStrings.invalid_number_new)
                  } else {
                    var signInWithPassword = false
                    if (body == "true") {
                      signInWithPassword = true
                    }

                    getScreenManager()?.setCountryName(countryName)
                    getScreenManager()?.setSignInWithPassword(signInWithPassword)

                    // The email states hand off to confirmEmailAlertDialog, which dismisses the
                    // progress dialog itself. The phone path shows the confirmation dialog and
                    // dismisses the progress dialog here.
                    if (activity?.getRegCurrentScreenEnum() === RegistrationActivity.RegCurrentScreenEnum.BACK_TO_EMAIL || activity?.getRegCurrentScreenEnum() === RegistrationActivity.RegCurrentScreenEnum.EMAIL) {
                      val flag: Boolean? = getScreenManager()?.getSignInWithPassword()
                      if (flag != null)
                        confirmEmailAlertDialog(email, mCountryIso, mCountryCode, flag)
                    } else {
                      val flag: Boolean? = getScreenManager()?.getSignInWithPassword()
                      if (flag != null)
                        confirmPhoneNumberAlertDialog(user_countryCode, user_phoneNumber, flag)
                      val currentActivity = getActivity()
                      // Dismisses the progress dialog unless the activity exists and is finishing.
                      if (currentActivity == null || !currentActivity.isFinishing)
                        ProgressDialogUtils.dismissCurrentDialog()
                    }
                  }
                } else {
                  val currentActivity = getActivity()
                  if (currentActivity != null && !currentActivity.isFinishing)
                    ProgressDialogUtils.dismissCurrentDialog()
                  showInfoMessage(ResourceStrings.not_connected_server_error)
                }
              } else {
                if (activity != null) {
                  activity?.let {
                    if (!it.isFinishing())
                      ProgressDialogUtils.dismissCurrentDialog()
                  }
                }
              }
              return null
            }

          })
        } else {
          // Checks only the number and the code. A body of "NONE" marks a new user.
          HttpRegistrationServiceImpl.getInstance().checkNumber(user_phoneNumber, user_countryCode, object : IRegistrationRequestsCallBack {
            override fun onPreExecute(): Any? {
              var progressText = ""

              try {
                progressText = resources.getString(ResourceStrings.progress_text_check_number)
              } catch (e: IllegalStateException) {
                Log.e(TAG, e.message)
              } catch (e: Resources.NotFoundException) {
                Log.e(TAG, e.message)
              }

              val currentActivity = getActivity()
              if (currentActivity != null && !currentActivity.isFinishing) {
                ProgressDialogUtils.showDialog(currentActivity, "", progressText, true)

                Log.i(TAG, "REGISTRATION onPreExecute")
              }
              return null
            }

            override fun onPostExecute(o: ServiceResult<*>): Any? {
              if (o.isOk) {
                val body = o.getBody()
                val isNewUser = body == "NONE"

                if (body == "INVALID") {
                  showInfoMessage(ResourceStrings.invalid_number_new)
                } else {
                  getScreenManager()?.setIsNewUser(isNewUser)
                  getScreenManager()?.setCountryName(countryName)

                  // Whether a password sign-in is used comes from locally stored registration info
                  // keyed by code plus number. Example: "374" and "91234567" are looked up as
                  // "37491234567". An existing record whose getIsGeneratedPassword() is 0 selects
                  // sign-in with a password.
                  val dataBaseregistrationObjact = CommonStorageServiceImpl.getRegistrationInfoByUserId(user_countryCode + user_phoneNumber)
                  var signInWithPassword = false
                  if (dataBaseregistrationObjact != null)
                    signInWithPassword = dataBaseregistrationObjact.getIsGeneratedPassword() == 0

                  getScreenManager()?.setSignInWithPassword(signInWithPassword)

                  // New users confirm the number in a dialog. Known users skip the dialog and go
                  // straight to the password entry screen or the generate-password screen.
                  if (isNewUser) {
                    val flag: Boolean? = getScreenManager()?.getSignInWithPassword()
                    if (flag != null)
                      confirmPhoneNumberAlertDialog(user_countryCode, user_phoneNumber, flag)
                  } else {
                    val flag: Boolean? = getScreenManager()?.getSignInWithPassword()
                    endWork(if (java.lang.Boolean.TRUE == flag) RegistrationActivity.StackEnum.ENTER_PASSWORD_SCREEN else RegistrationActivity.StackEnum.GENERATE_PASSWORD, user_countryCode, user_phoneNumber, "")
                  }
                }
              } else {
                showInfoMessage(ResourceStrings.not_connected_server_error)
              }
              // On this path the progress dialog is dismissed after every result, ok or not.
              val currentActivity = getActivity()
              if (currentActivity != null && !currentActivity.isFinishing)
                ProgressDialogUtils.dismissCurrentDialog()

              Log.i(TAG, "REGISTRATION onPostExecute")
              return null
            }

          })
        }
      } else {
        // Offline: dismiss the progress dialog that was already shown and report that there is no
        // connection.
        activity?.let {
          if (!it.isFinishing)
            ProgressDialogUtils.dismissCurrentDialog()
        }
        showInfoMessage(ResourceStrings.not_connected)
      }
    } else {
      activity?.let {
        if (!it.isFinishing)
          ProgressDialogUtils.dismissCurrentDialog()
      }
    }
  }

  /**
   * Entry point for the floating button and the Done key. Offline it only shows a message. A
   * privacy checkbox, when present, must be checked. With no ISO or code, the location request
   * runs first and then continues by itself.
   */
  private fun confirmAndDone() {
    if (isOnline) {
      val privacyPolicyCheckBox = enterUiIDItem?.privacyPolicyCheckBox
      privacyPolicyCheckBox?.let {
        if (!it.isChecked) {
          showInfoMessage(ResourceStrings.please_accept_the_privacy_policy_to_sign_in_text)
          return
        }
      }
      if (TextUtils.isEmpty(mCountryIso) || TextUtils.isEmpty(mCountryCode)) {
        // requestGetLocation repeats the email/phone continue logic once its response arrives.
        requestGetLocation()
      } else {
        if (activity?.getRegCurrentScreenEnum() === RegistrationActivity.RegCurrentScreenEnum.EMAIL || activity?.getRegCurrentScreenEnum() === RegistrationActivity.RegCurrentScreenEnum.BACK_TO_EMAIL) {
          val emailAddress = etTextEmail?.getText().toString()
          // An invalid email stops here with an alert, before any progress dialog or request.
          if (emailValidate(emailAddress)) {
            val user_countryCode: String? = countryCodeEditTxt?.getText().toString()
            val user_email: String? = etTextEmail?.getText().toString()
            val countryName = countryNameTxtV?.getText().toString()

            continueButtonFunctional(user_countryCode!!, null, user_email, countryName, mCountryIso)
          } else {
            AlertDialogUtils.showAlertWithMessage(activity, ResourceStrings.alert_email_title, ResourceStrings.alert_message_when_email_not_valid, false)
          }
        } else {
          val user_countryCode: String? = countryCodeEditTxt?.getText().toString()
          val user_phoneNumber: String? = userIdEditTxt?.getText().toString()
          val countryName = countryNameTxtV?.getText().toString()

          continueButtonFunctional(user_countryCode!!, user_phoneNumber, null, countryName, mCountryIso)
        }
      }
    } else {
      showInfoMessage(ResourceStrings.not_connected)
    }
  }

  /**
   * Does nothing until onCreateView has set activity. The country code is stored only when
   * non-null, while the number and email are stored as given, including empty values, before the
   * target screen is shown.
   */
  internal fun endWork(screen: RegistrationActivity.StackEnum, countryCode: String?, phoneNumber: String?, email: String?) {
    if (activity != null) {
      if (countryCode != null)
        getScreenManager()?.setCountryCode(countryCode)

      getScreenManager()?.setUserNumber(phoneNumber)
      getScreenManager()?.setUserEmail(email)
      getScreenManager()?.show(screen)
    }
  }

  /**
   * Returning true consumes the IME action, so the keyboard's default handling does not run for
   * Next or Done.
   */
  private val editorActionListener = TextView.OnEditorActionListener { view, actionId, _ ->
    when (actionId) {
      EditorInfo.IME_ACTION_NEXT -> {
        onNextPressed(view.id)
        return@OnEditorActionListener true
      }
      EditorInfo.IME_ACTION_DONE -> {
        onDonePressed(view.id)
        return@OnEditorActionListener true
      }
      else -> return@OnEditorActionListener false
    }
  }

  private fun onDonePressed(nextId: Int) {
    // Done on the country code field is ignored. Done on the phone or email field submits the
    // form.
    if (nextId == IdRes.country_code)
      return
    confirmAndDone()
  }

  // confirm country code and phone number
  private fun confirmPhoneNumberAlertDialog(countryCode: String?, phoneNumber: String?, isSingInWithPassword: Boolean) {
    // The code and number are joined with no separator. Example: "374" and "91234567" are shown as
    // "37491234567".
    val message = String.format(resources.getString(ResourceStrings.send_pin_code), countryCode + phoneNumber)
    // Confirming moves the activity to BACK_TO_PHONE before showing the password screen or the
    // generate-password screen.
    val dialogClickListener = DialogInterface.OnClickListener { _, _ ->
      activity?.setRegCurrentScreenEnum(RegistrationActivity.RegCurrentScreenEnum.BACK_TO_PHONE)
      endWork(if (isSingInWithPassword) RegistrationActivity.StackEnum.ENTER_PASSWORD_SCREEN else RegistrationActivity.StackEnum.GENERATE_PASSWORD, countryCode, phoneNumber, "")
    }

    val cancelClickListener = DialogInterface.OnClickListener { _, _ ->
      showKeyPad(userIdEditTxt)
    }

    // The dialog is shown only while the host activity is not finishing.
    getActivity()?.let {
      if (!it.isFinishing)
        AlertDialogUtils.showAlertWithMessage(it,
          ResourceStrings.approve_number,
          message,
          ResourceStrings.confirm,
          ResourceStrings.edit_number,
          dialogClickListener,
          cancelClickListener,
          false)
    }
  }

  private fun onNextPressed(nextId: Int) {
    // Next on the country code field moves typing to the phone field. Next elsewhere does nothing.
    if (nextId == IdRes.country_code) {
      showKeyPad(userIdEditTxt)
    }
  }

  /**
   * Binds the view's fields and their listeners. The country code field gets the search watcher.
   * The phone and email fields share userIdTextWatcher and the editor listener. A saved country
   * name is restored only when it is non-empty.
   */
  private fun findWidget(enterUiIDItem: EnterUserIdUI) {
    countryNameTxtV = enterUiIDItem.countryName
    setUITextDirection(countryNameTxtV)
    countryNameTxtV?.setOnClickListener(chooseCountryClickListener)

    if (getScreenManager()?.getCountryName() != null) {
      val countryName = getScreenManager()?.getCountryName()
      if (!countryName?.isEmpty()!!) {
        countryNameTxtV?.setText(getScreenManager()?.getCountryName())
      }
    }

    countryCodeEditTxt = enterUiIDItem.countryCode
    countryCodeEditTxt?.addTextChangedListener(textWatcher)

    userIdEditTxt = enterUiIDItem.userId

    countryCodeEditTxt?.setOnEditorActionListener(editorActionListener)

    userIdEditTxt?.setOnEditorActionListener(editorActionListener)
    userIdEditTxt?.addTextChangedListener(userIdTextWatcher)
    userIdEditTxt?.requestFocus()

    tvSubTitle = enterUiIDItem.tvSubTitle

    etTextEmail = enterUiIDItem.enterUserEmail
    etTextEmail?.addTextChangedListener(userIdTextWatcher)
    etTextEmail?.setOnEditorActionListener(editorActionListener)

    switchScreenButton = enterUiIDItem.switchScreenButton
    createEnabletAndDisabletColorFunction()

    switchScreenButton?.setOnClickListener(this)
  }

  /**
   * Matcher.find succeeds when any part of the text matches, so whether the whole string must
   * match depends on how VALID_EMAIL_ADDRESS_REGEX is anchored.
   */
  fun emailValidate(emailStr: String): Boolean {
    val matcher = Constants.VALID_EMAIL_ADDRESS_REGEX.matcher(emailStr)
    return matcher.find()
  }

  fun getEmail(): String {
    return etTextEmail?.getText().toString()
  }

  /**
   * Returns the host activity as a RegistrationManager only while it is not finishing. Otherwise
   * it returns null, which makes every caller's ?. chain a no-op. The cast throws if the host is
   * another activity type.
   */
  fun getScreenManager(): RegistrationManager? {
    val hostActivity = getActivity()
    return if (hostActivity != null && !hostActivity.isFinishing) {
      hostActivity as RegistrationActivity
    } else null

  }

  /**
   * Reads the ISO from the "countryCode" entry of the response map, stores it on the activity, and
   * applies the matching stored country in non-silent mode. That fills the code field and shows
   * the keypad. A null result, body or entry changes nothing.
   */
  private fun saveGetLocationResponse(result: ServiceResult<Map<String, String>>?) {
    if (result != null) {
      val map = result.getBody()
      var countryIso: String? = null
      var country: Country? = null
      if (map != null) {
        countryIso = map["countryCode"]
        if (countryIso != null && getScreenManager() != null) {
          getScreenManager()?.setCountryIso(countryIso)
          country = CommonStorageServiceImpl.getCountryByISO(countryIso)
          setCountry(country, false)
        }
      }
    }

  }

  /**
   * Used by confirmAndDone when no country is known. After a response with a body, it applies the
   * location and then repeats the continue step. A missing body dismisses the progress dialog and
   * shows a server error.
   */
  fun requestGetLocation() {
    HttpRegistrationServiceImpl.getInstance().getLocation(object : IRegistrationRequestsCallBack {
      override fun onPreExecute(): Any? {
        return null
      }

      override fun onPostExecute(result: ServiceResult<*>?): Any? {
        if((result?.getBody() as Map<String, String>?) != null){
          saveGetLocationResponse(result as ServiceResult<Map<String, String>>?)
          // EMAIL and BACK_TO_EMAIL take the email branch; every other state takes the phone
          // branch.
          if (activity?.getRegCurrentScreenEnum() === RegistrationActivity.RegCurrentScreenEnum.EMAIL || activity?.getRegCurrentScreenEnum() === RegistrationActivity.RegCurrentScreenEnum.BACK_TO_EMAIL) {
            if (emailValidate(etTextEmail?.getText().toString())) {
              val user_countryCode = countryCodeEditTxt?.getText().toString()
              val user_email = etTextEmail?.getText().toString()
              val countryName = countryNameTxtV?.getText().toString()
              continueButtonFunctional(user_countryCode, null, user_email, countryName, mCountryIso)
            } else {
              AlertDialogUtils.showAlertWithMessage(activity, ResourceStrings.alert_email_title, ResourceStrings.alert_message_when_email_not_valid, false)
            }
          } else {
            val user_countryCode = countryCodeEditTxt?.getText().toString()
            val user_phoneNumber = userIdEditTxt?.getText().toString()
            val countryName = countryNameTxtV?.getText().toString()
            continueButtonFunctional(user_countryCode, user_phoneNumber, null, countryName, mCountryIso)
          }
        }else{
          val currentActivity = getActivity()
          if (currentActivity != null && !currentActivity.isFinishing) {
            ProgressDialogUtils.dismissCurrentDialog()
          }
          showAlertWithMessage(ResourceStrings.not_connected_server_error)
        }
        return null
      }

    })
  }

  // confirm email dialog
  private fun confirmEmailAlertDialog(userEmail: String?, userRegionCode: String?, userCountryCode: String?, isSignInWithPassword: Boolean) {
    if (userEmail != null && userEmail.length > 0) {
      if (!isSignInWithPassword) {
        object : AsyncTask<Void, Void, ServiceResult<String>>() {
          override fun doInBackground(vararg params: Void): ServiceResult<String> {
            val result = ZangiHTTPServices.getInstance().requestValidateByEmail(userEmail, userRegionCode, false)
            return result
          }

          override fun onPostExecute(result: ServiceResult<String>?) {
            super.onPostExecute(result)
            ProgressDialogUtils.dismissCurrentDialog()
            // A failed result shows the server's own message. A null result shows the generic
            // server error.
            if (result != null && result!!.isOk) {
              activity?.forgotBtnClickToBack(false)
              activity?.setRegCurrentScreenEnum(RegistrationActivity.RegCurrentScreenEnum.BACK_TO_EMAIL)
              val registrationObjact = RegistrationObjact(
                getScreenManager()?.getUserNumber(),
                userEmail,
                getScreenManager()?.getUserID(),
                userCountryCode,
                getScreenManager()?.getCountryIso(),
                getScreenManager()?.isNewUser(),
                getScreenManager()?.getCountryName()
              )
              val gson = Gson()
              val jsonStr = gson.toJson(
                registrationObjact)
              val zangiConfigurationService = ZangiConfigurationService
              zangiConfigurationService.putString("REGISTRATION_OBJACT", jsonStr, true)
              zangiConfigurationService.putString("KILL_TIMER_TIME", null, true)

              // isSignInWithPassword is false in this branch, so GENERATE_PASSWORD is the screen
              // chosen. The phone number is stored as empty.
              endWork(if (isSignInWithPassword) RegistrationActivity.StackEnum.ENTER_PASSWORD_SCREEN else RegistrationActivity.StackEnum.GENERATE_PASSWORD,
                userCountryCode,
                "",
                userEmail)
            } else if (result != null && !result!!.isOk) {
              val currentActivity = getActivity()
              if (currentActivity != null && !currentActivity.isFinishing) {
                AlertDialogUtils.showAlertWithMessage(currentActivity, result!!.message, false)
              }
            } else {
              showAlertWithMessage(ResourceStrings.not_connected_server_error)
            }
          }
        }.executeOnExecutor(MainApplication.requestServiceExecutor)
      } else {
        activity?.setRegCurrentScreenEnum(RegistrationActivity.RegCurrentScreenEnum.BACK_TO_EMAIL)
        endWork(RegistrationActivity.StackEnum.ENTER_PASSWORD_SCREEN,
          userCountryCode,
          "",
          userEmail
        )
        val currentActivity = getActivity()
        if (currentActivity != null && !currentActivity.isFinishing)
          ProgressDialogUtils.dismissCurrentDialog()
      }
    }
  }

  // requests the location through HTTPServices and continues with the entered data
  fun requestGetLocationp() {
    // Goes through a Retrofit callback instead of the registration service. Only a non-null body
    // with isOk continues. Unlike requestGetLocation, only EMAIL, and not BACK_TO_EMAIL, takes the
    // email branch.
    HTTPServices.requestGetLocation(object : Callback<ServiceResult<Map<String, String>>> {
      // A transport failure dismisses the progress dialog and shows the server error.
      override fun onFailure(call: Call<ServiceResult<Map<String, String>>>, t: Throwable) {
        val currentActivity = getActivity()
        if (currentActivity != null && !currentActivity.isFinishing()) {
          ProgressDialogUtils.dismissCurrentDialog()
        }
        showAlertWithMessage(ResourceStrings.not_connected_server_error)
      }

      override fun onResponse(call: Call<ServiceResult<Map<String, String>>>, response: Response<ServiceResult<Map<String, String>>>?) {

        if (response != null && response.body() != null && response.body()!!.isOk) {
          saveGetLocationResponse(response.body() as ServiceResult<Map<String, String>>?)
          if (activity?.getRegCurrentScreenEnum() === RegistrationActivity.RegCurrentScreenEnum.EMAIL) {
            if (emailValidate(etTextEmail?.getText().toString())) {
              val user_countryCode = countryCodeEditTxt?.getText().toString()
              val user_email = etTextEmail?.getText().toString()
              val countryName = countryNameTxtV?.getText().toString()
              continueButtonFunctional(user_countryCode, null, user_email, countryName, mCountryIso)
            } else {
              AlertDialogUtils.showAlertWithMessage(activity, ResourceStrings.alert_email_title, ResourceStrings.alert_message_when_email_not_valid, false)
            }
          } else {
            val user_countryCode = countryCodeEditTxt?.getText().toString()
            val user_phoneNumber = userIdEditTxt?.getText().toString()
            val countryName = countryNameTxtV?.getText().toString()
            continueButtonFunctional(user_countryCode, user_phoneNumber, null, countryName, mCountryIso)
          }
        } else {
          val currentActivity = getActivity()
          if (currentActivity != null && !currentActivity.isFinishing()) {
            ProgressDialogUtils.dismissCurrentDialog()
          }
          showAlertWithMessage(ResourceStrings.not_connected_server_error)
        }
      }

    })
  }

  /**
   * On every layout change, the view's y position is pinned back to 80dp.
   */
  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    enterUiIDItem?.addOnLayoutChangeListener(
      object : View.OnLayoutChangeListener {
        override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
          enterUiIDItem?.setY(80.getDp().toFloat())
        }
      })
  }

  /**
   * Handles the country list result. Autodetection is switched off so that a late location
   * response cannot replace the country the user chose. The !! throws if an OK result arrives
   * without an intent.
   */
  override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
    super.onActivityResult(requestCode, resultCode, intent)
    Log.d(TAG, "onActivityResult")
    if (requestCode == 1915 && resultCode == Activity.RESULT_OK) {
      is_autodetection_valid = false
      val country: Country = intent!!.getSerializableExtra("com.vrmessaging.vrapp.active_country_new") as Country
      getScreenManager()?.setCountryIso(country.getIso())
      this.setCountry(country, false)
    }
  }

  /**
   * Applies a country to the name and code fields. The search watcher is detached during the
   * writes. In silent mode only the name and ISO change, and the code field keeps its text.
   */
  internal fun setCountry(country: Country?, silent: Boolean) {
    countryCodeEditTxt?.removeTextChangedListener(textWatcher)
    if (country != null) {
      mCountryIso = country.getIso()
      countryNameTxtV?.setText(country.getTitle())
      if (!silent) {
        mCountryCode = ProjectUtils.localeFormatNumber(country.getCode().toString())
        countryCodeEditTxt?.setText(String.format("%s", mCountryCode))
        showKeyPad(userIdEditTxt)
      }
    } else {
      // With no country, the name shows the choose-country prompt, and the code is cleared unless
      // silent.
      countryNameTxtV?.setText(ResourceStrings.choose_country)
      if (!silent)
        countryCodeEditTxt?.setText("")
    }
    countryCodeEditTxt?.addTextChangedListener(textWatcher)

    // Example: a null country in the EMAIL state still counts as selected, because the email form
    // has no code. In the PHONE state it counts as not selected.
    is_country_selected = if (country != null) true else activity?.getRegCurrentScreenEnum() === RegistrationActivity.RegCurrentScreenEnum.EMAIL

    setButtonState()
  }

  override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
    super.onCreateOptionsMenu(menu, inflater)
  }

  /**
   * Builds the view, falling back to the application context when the fragment has no context.
   * activity is set before findWidget and the state changes that use it.
   */
  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    var context = context
    enterUiIDItem = if (context != null) EnterUserIdUI(context) else EnterUserIdUI(MainApplication.mainContext)

    setHasOptionsMenu(true)

    getScreenManager()?.setToolbarVisibility(true)
    getScreenManager()?.setBackIconVisibility(false)

    activity = getActivity() as RegistrationActivity?

    animation = AlphaAnimation(0.2f, 1.0f).apply {
      duration = 250
      interpolator = AccelerateInterpolator()
      repeatMode = Animation.REVERSE
    }

    findWidget(enterUiIDItem!!)
    // PHONE is the default state. The kill flags below may replace it.
    activity?.setRegCurrentScreenEnum(RegistrationActivity.RegCurrentScreenEnum.PHONE)

    val zangiConfigurationService = ZangiConfigurationService
    // A number stored in the screen service arguments is copied into the phone field once, and the
    // argument is then cleared so it is not reused.
    if (zangiConfigurationService.getBoolean("IS_DUMMY_USER.com.beint.zangi.core.c.b", false)) {
      val number = Engine.getInstance().getScreenService().getArguments().getString("DUMMY_USER_NUMBER.com.beint.zangi.core.c.b", null)
      if (number != null) {
        userIdEditTxt?.setText(number)
        Engine.getInstance().getScreenService().getArguments().putString("DUMMY_USER_NUMBER.com.beint.zangi.core.c.b", null)
      }
    }

    if (is_autodetection_valid)
      getLocation()
    // Each time this screen is built, "isPassedAllRegistrationPages" is stored as false.
    zangiConfigurationService.putBoolean("isPassedAllRegistrationPages", false, true)
    rootView = enterUiIDItem

    if (isKillAppFromPhonePin) {
      activity?.setRegCurrentScreenEnum(RegistrationActivity.RegCurrentScreenEnum.PHONE)
      widgetsGoneWhenClickPhoneNumber()
    } else if (isKillAppFromEmailPin) {
      activity?.setRegCurrentScreenEnum(RegistrationActivity.RegCurrentScreenEnum.EMAIL)
      widgetsGoneWhenClickEmailBtn()
    }

    // Removing the observers before registering them keeps repeated onCreateView calls from adding
    // duplicates.
    NotificationCenter.removeObserver(this)
    registrNotivicationCenter()
    // Any earlier provider is closed before a new one is made. start is posted so it runs after
    // the view is attached.
    keyboardHeightProvider?.close()
    keyboardHeightProvider = ZKeyboardHeightProvider(activity)
    enterUiIDItem?.post { keyboardHeightProvider?.start() }

    enterUiIDItem?.floatingActionButton?.setOnClickListener { confirmAndDone() }
    return enterUiIDItem
  }

  private fun registrNotivicationCenter() {
    // After reconnecting, the location request is retried only if no country ISO is set yet.
    NotificationCenter.addObserver(this, NotificationCenter.NotificationType.INTERNET_CONECTED) {
      if (mCountryIso == null)
        getLocation()
    }
    // A lost connection enables autodetection again, so the next location response can set the
    // country.
    NotificationCenter.addObserver(this, NotificationCenter.NotificationType.INTERNET_CONECTION_FAILED) { is_autodetection_valid = true }
  }

  /**
   * Background location lookup. Its result is applied only while autodetection is still valid, and
   * applying it turns autodetection off, so only the first result counts. A user edit before the
   * response arrives discards it.
   */
  private fun getLocation() {
    HttpRegistrationServiceImpl.getInstance().getLocation(object : IRegistrationRequestsCallBack {
      override fun onPreExecute(): Any? {
        Log.i(TAG, "REGISTRATION getLocation() onPreExecute")
        return null
      }

      override fun onPostExecute(o: ServiceResult<*>?): Any? {
        Log.i(TAG, "REGISTRATION getLocation() onPostExecute")
        if (is_autodetection_valid) {
          saveGetLocationResponse(o as ServiceResult<Map<String, String>>?)
          is_autodetection_valid = false
        }
        return null
      }

    })
  }

  /**
   * Removes the notification observers and closes the keyboard provider, so neither keeps calling
   * this fragment.
   */
  override fun onDestroy() {
    super.onDestroy()

    NotificationCenter.removeObserver(this)
    keyboardHeightProvider?.close()
  }

  override fun onKeyboardHeightChanged(height: Int, orientation: Int) {
    changeFloatingActionButtonPosition(height)
  }

  /**
   * Resets the button to translation 0 and detaches the observer. onResume attaches it again.
   */
  override fun onPause() {
    super.onPause()
    changeFloatingActionButtonPosition(0)
    keyboardHeightProvider?.setKeyboardHeightObserver(null)
  }

  /**
   * Resets the labels and hints from resources, which also resets the country name to the prompt.
   * A location request, if still allowed, may fill the name again.
   */
  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    countryNameTxtV?.setText(ResourceStrings.choose_country)
    countryCodeEditTxt?.hint = getString(ResourceStrings.code)
    userIdEditTxt?.hint = getString(ResourceStrings.enter_phone_number)
    if (is_autodetection_valid)
      getLocation()
  }

  override fun onResume() {
    super.onResume()
    // Only the PHONE state focuses the phone field. Every other state focuses the email field.
    if (activity?.getRegCurrentScreenEnum() === RegistrationActivity.RegCurrentScreenEnum.PHONE) {
      showKeyPad(userIdEditTxt)
    } else {
      showKeyPad(etTextEmail)
    }
    keyboardHeightProvider?.setKeyboardHeightObserver(this)
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    val id = item.itemId
    return super.onOptionsItemSelected(item)
  }

  /**
   * A hidden code field means the email layout, where only the filled flag matters. Example: in
   * the phone layout with a number typed but no country, the button stays disabled.
   */
  private fun setButtonState() {
    if (countryCodeEditTxt != null && countryCodeEditTxt?.getVisibility() == View.GONE) {
      continueBtn?.setEnabled(is_user_id_filled)
    } else {
      val isEnable = is_country_selected && is_user_id_filled
      continueBtn?.setEnabled(isEnable)
    }
  }

  /**
   * Switches to the email layout. The phone and code fields are hidden while the country name
   * stays visible. The switch button is hidden but its label is still set to the phone option.
   */
  fun widgetsGoneWhenClickEmailBtn() {
    if (getScreenManager() != null) {
      getScreenManager()?.setBackIconVisibility(false)
      getScreenManager()?.setTitle(ResourceStrings.your_email)
    }
    userIdEditTxt?.setVisibility(View.GONE)
    countryCodeEditTxt?.setVisibility(View.GONE)
    countryNameTxtV?.setVisibility(View.VISIBLE)
    tvSubTitle?.setText(getContext()?.getResources()?.getString(ResourceStrings.confirm_email))

    etTextEmail?.setVisibility(View.VISIBLE)
    // Text that is numeric is treated as a phone number, so it is not copied into the email field.
    if (!TextUtils.isEmpty(userPoneNumberOrEmail) && !ZangiFileUtils.isNumeric(userPoneNumberOrEmail)) {
      etTextEmail?.setText(userPoneNumberOrEmail)
    }
    showKeyPad(etTextEmail)
    switchScreenButton?.setVisibility(View.GONE)
    switchScreenButton?.setText(getContext()?.getResources()?.getString(ResourceStrings.registration_screen_swich_button_phone))

  }

  /**
   * Switches to the phone layout and shows the code and name fields. Text containing "@" is
   * treated as an email and not copied into the phone field.
   */
  fun widgetsGoneWhenClickPhoneNumber() {
    if (getScreenManager() != null) {
      getScreenManager()?.setBackIconVisibility(false)
      getScreenManager()?.setTitle(ResourceStrings.your_phone)
    }

    tvSubTitle?.setText(getContext()?.getResources()?.getString(ResourceStrings.confirm_country))

    userIdEditTxt?.setVisibility(View.VISIBLE)
    showKeyPad(userIdEditTxt)
    if (!TextUtils.isEmpty(userPoneNumberOrEmail) && !userPoneNumberOrEmail!!.contains("@")) {
      userIdEditTxt?.setText(userPoneNumberOrEmail)
    }
    countryCodeEditTxt?.setVisibility(View.VISIBLE)
    countryNameTxtV?.setVisibility(View.VISIBLE)
    etTextEmail?.setVisibility(View.GONE)
    switchScreenButton?.setVisibility(View.GONE)
    switchScreenButton?.setText(getContext()?.getResources()?.getString(ResourceStrings.registration_screen_swich_button_email))
  }

  /**
   * Hides every input field and clears the phone and email text, leaving only the email
   * registration subtitle.
   */
  fun widgetsGoneWhenEmailRegTrue() {
    getScreenManager()?.setBackIconVisibility(false)

    switchScreenButton?.setVisibility(View.GONE)
    countryNameTxtV?.setVisibility(View.GONE)
    userIdEditTxt?.setText("")
    userIdEditTxt?.setVisibility(View.GONE)
    countryCodeEditTxt?.setVisibility(View.GONE)

    etTextEmail?.setText("")
    etTextEmail?.setVisibility(View.GONE)
    tvSubTitle?.setText(getContext()?.getResources()?.getString(ResourceStrings.sub_title_email_registration))
    hideKeyPad(userIdEditTxt)

  }

  /**
   * Clicks on hidden views are ignored. The switch button picks its direction from the code
   * field's visibility, since a hidden code field means the email layout is showing.
   */
  override fun onClick(view: View) {
    if (view.getVisibility() == View.GONE) {
      return
    }
    when (view.id) {
      IdRes.switch_registration_email_or_phone_page -> {
        if (countryCodeEditTxt != null && countryCodeEditTxt?.getVisibility() == View.GONE) { // when email
          activity?.setRegCurrentScreenEnum(RegistrationActivity.RegCurrentScreenEnum.PHONE)
          // The filled flag is reset only when the country code field is empty at the time of the
          // switch.
          if (countryCodeEditTxt?.getText()?.length == 0) {
            is_user_id_filled = false
          }
          userPoneNumberOrEmail = null
          widgetsGoneWhenClickPhoneNumber()
        } else {
          userPoneNumberOrEmail = null
          activity?.setRegCurrentScreenEnum(RegistrationActivity.RegCurrentScreenEnum.EMAIL)
          widgetsGoneWhenClickEmailBtn()
        }
      }
    }
  }

  private fun createEnabletAndDisabletColorFunction() {
  }
}
