/*
 * Shows and edits the user's own profile in one of two modes: as a registration step built from
 * AddProfileUi with a continue button, or as the account settings screen with sign out, password,
 * share and call-history rows. The "is_from_registration" argument, read in onCreateView, picks
 * the mode. The mode decides which views are looked up, which of two progress indicators is
 * toggled and whether the broadcast receiver is registered. A new photo goes from camera, gallery
 * or the image viewer through onActivityResult into beginCrop, and the crop result is handed to
 * the profile service. The service answers with a PROFILE_PICTURE_INTENT notification that updates
 * the avatar, hashcode and isphotochange. Saving is done by profileEditDoneClickFunctional or
 * editProfileWithoutMenu, which compare the name fields with myProfile and choose between an image
 * upload, an image delete and a name-only update.
 */
package com.zalrebex.project.screens.settings.more.settings

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.provider.MediaStore
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.util.Pair

import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.endtoend.services.CryptManager
import com.zalrebex.project.core.model.contact.Profile
import com.zalrebex.project.core.model.registr.RegistrationInfo
import com.zalrebex.project.core.services.impl.CommonStorageServiceImpl
import com.zalrebex.project.core.services.impl.ContactsManager
import com.zalrebex.project.core.services.impl.PathManager
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl
import com.zalrebex.project.core.show
import com.zalrebex.project.core.hide
import com.zalrebex.project.core.setTextWithDividerIfNeeded
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.core.utils.CacheManager
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.core.utils.ZangiFileUtils
import com.zalrebex.project.core.utils.ZangiPermissionUtils
import com.zalrebex.project.enums.ActivityNavigation
import com.zalrebex.project.managers.LoginManager
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ProfileImageActivity
import com.zalrebex.project.screens.register.RegistrationActivity
import com.zalrebex.project.screens.register.RegistrationManager
import com.zalrebex.project.screens.sms.gallery.enums.DestinationType
import com.zalrebex.project.screens.ui.AddProfileUi
import com.zalrebex.project.screens.utils.setTextViewTint
import com.zalrebex.project.utils.AlertDialogUtils
import com.zalrebex.project.utils.AlertObject
import com.zalrebex.project.utils.EsyLoader
import com.zalrebex.project.utils.ProjectUtils
import com.zalrebex.project.utils.ShareManger
import com.zalrebex.project.utils.ZProgressBar
import com.canhub.cropper.CropImageContract
import com.canhub.cropper.CropImageContractOptions
import com.canhub.cropper.CropImageOptions
import com.canhub.cropper.CropImageView

import java.io.File
import java.lang.ref.WeakReference
import java.util.Locale

import res.ColorResources
import res.DrawableResources
import res.IdRes
import res.LayoutRes
import res.MenuResources
import res.ResourceStrings

/**
 * Keeps the profile snapshot, the avatar image key and the edit flags that view setup, result
 * callbacks and the save paths all share. Most lateinit view fields are assigned in only one of
 * the two modes, so code that reads them must run only in the matching mode.
 */
class ScreenMyAccount : BaseScreen() {
    /**
     * Absolute path of the file the camera app is told to write. dispatchTakePictureIntent sets it
     * and the camera branch of onActivityResult reads it back, so it must be set before that
     * request starts.
     */
    private var mCurrentPhotoPath: String? = null
    /**
     * Set by updatePasswordManually and true only when the stored registration info has
     * isGeneratedPassword equal to 0. The sign-out click reads it to decide whether to warn about
     * losing the account first.
     */
    var isUserEnteredPassword: Boolean = false
    /**
     * Filled, together with zipCode, by updatePasswordManually. In settings mode that call happens
     * before the sign-out listener is attached, so the listener sees the looked-up value.
     */
    private var userId: String? = null
    private var zipCode: String? = null

    /**
     * Registration record found by updatePasswordManually; null when no record matches the
     * computed key.
     */
    var registrationInfo: RegistrationInfo? = null
    /**
     * Set only in registration mode, so the layout listener in onViewCreated and the background
     * click listener do nothing in settings mode.
     */
    private var addProfileUi: AddProfileUi? = null
    private var shareLayout: LinearLayout? = null
    /**
     * Assigned only in registration mode. It is touched only under isFromRegistrationPage checks
     * or by the text and editor listeners, which are attached only in that mode.
     */
    private lateinit var continueBtn: TextView
    /**
     * Read from the arguments at the start of onCreateView; every later view lookup and progress
     * toggle branches on it.
     */
    var isFromRegistrationPage = false
    private var photoUri: Uri? = null
    private lateinit var editFirstName: EditText
    private lateinit var editLastName: EditText
    /**
     * Exactly one of these two is looked up per mode: loadingProgres from the settings layout,
     * progressBar from the registration UI. The show and hide calls check the mode to pick the
     * right one, and both are null-safe when the other is absent.
     */
    internal var loadingProgres: RelativeLayout? = null
    private var progressBar: ZProgressBar? = null
    /**
     * Assigned only in settings mode, where it is hidden right away.
     */
    lateinit var layoutVerifayPhoneNumber: RelativeLayout
    lateinit var tvVerifyPhoneIcon: TextView
    private lateinit var passcode_title: TextView
    private lateinit var passcode_desc: TextView
    /**
     * Changed only by setEditProfileViewsVisibility. profileEditDoneClickFunctional reads it right
     * after that toggle, so a false value there means the user has just left edit mode and the
     * changes must be saved.
     */
    private var isInEditMode: Boolean = false
    private var accountContainer: View? = null
    private lateinit var editInfoContainer: View
    private lateinit var editPhoto: TextView
    private var accountTextView: TextView? = null
    private lateinit var accountFirstName: TextView
    private lateinit var avatarIcon: ImageView
    /**
     * The edit_profile menu item, captured in onCreateOptionsMenu so that a tap on the name row
     * can swap its icon and title. It stays null until the menu is built, and every use is
     * null-safe.
     */
    private var menuItem: MenuItem? = null

    /**
     * Image key of the current avatar; an empty value means there is no photo. It chooses between
     * the "edit" and "add" labels, decides whether the delete option is offered, and is copied
     * into myProfile.img when saving.
     */
    private var hashcode: String = ""
    /**
     * Set when a new photo arrives or the user deletes the photo. Both save paths check it first,
     * choosing an image upload or delete over a name-only update, and clear it after saving.
     */
    private var isphotochange: Boolean = false
    /**
     * True when the photo change began from the avatar tap or the image viewer rather than from
     * the menu. The picture notification then saves at once through editProfileWithoutMenu.
     * Cleared by the menu edit item and when the options dialog is cancelled.
     */
    var isWithoutMenu: Boolean = false
    private var myProfile: Profile? = null
    /**
     * elapsedRealtime of the last accepted share tap, used for the two-second debounce.
     */
    private var mLastClickTime: Long = 0
    /**
     * Created on every onCreateView but registered only in registration mode, and unregistered in
     * onDestroy under the same check.
     */
    private var profileBroadcastReceiverOnlyForReg: BroadcastReceiver? = null
    /**
     * Every photo edit starts with the consent dialog in askEditPhoto, not the options list.
     */
    private val editPhotoClickListener: (view: View) -> Unit = {
        askEditPhoto()
    }
    private val myRecentCallsOnClickListener: (view: View.OnClickListener) -> Unit = {
        redirectToZangiWab()
    }

    /**
     * The property initializer registers the launcher while the fragment is being constructed,
     * before it is created, which registerForActivityResult requires. Results are passed to
     * handleCrop.
     */
    private val cropImage = registerForActivityResult(CropImageContract()) { result ->
        handleCrop(result)
    }

    /**
     * On success, the cropped image is resolved to a file path and handed to the profile service;
     * the avatar changes only later, when the service posts PROFILE_PICTURE_INTENT. On failure or
     * cancel, the fixed crop file is removed and the spinner for the current mode is hidden.
     */
    private fun handleCrop(result: CropImageView.CropResult) {
        if (result.isSuccessful) {
            result.uriContent
            // getUriFilePath needs a Context, so the application context is used when the fragment
            // is detached.
            val uriString = result.getUriFilePath(context ?: MainApplication.mainContext)

            ZangiProfileServiceImpl.getInstance().downloadImageFromStorage(uriString)
        } else {
            deleteCroppedFile()
            if (!this.isFromRegistrationPage) {
                loadingProgres?.setVisibility(View.GONE)
            } else {
                progressBar?.setVisibility(View.GONE)
            }
        }
    }

    /**
     * Attached to both name fields in registration mode only; any edit re-enables the continue
     * button.
     */
    private val textWatcher = object : TextWatcher {
        override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

        }

        override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

        }

        override fun afterTextChanged(editable: Editable) {
            val firstName = editFirstName.text.toString()
            val lastName = editLastName.text.toString()

            continueBtn.isEnabled = true
        }
    }

    /**
     * The keyboard's Done key acts like a continue tap and returns true to consume the action.
     * Every other action returns false and is left to the default handling.
     */
    private val editorActionListener = TextView.OnEditorActionListener { _, actionId, _ ->
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            continueBtn.callOnClick()
            return@OnEditorActionListener true
        }
        false
    }
    /**
     * These request codes, together with the literal 4854 used by the password flow, tell the
     * results apart in onActivityResult.
     */
    private val PROFILE_PICKER_REQUEST_CODE: Int = 1945
    private val PROFILE_PICKER_REQUEST_CODE_FROM_CAMERA: Int = 1954
    private val PROFILE_IMAGE_REQUEST_CODE: Int = 2017
    /**
     * Casts the host activity, so it works only while the screen is hosted by
     * RegistrationActivity; only registration-mode code uses it, and any other host would throw a
     * ClassCastException.
     */
    val screenManager: RegistrationManager
        get() = activity as RegistrationActivity


    /**
     * The registered user id. It keys avatar file lookups, uploads and deletes, and it filters
     * broadcasts and notifications. The picture notification handler reads it again before
     * comparing.
     */
    private var mye164number: String? = null

    companion object {
        private val TAG = ScreenMyAccount::class.java.canonicalName
    }

    /**
     * Runs at construction, before any view exists. It takes a snapshot of the stored profile so
     * hashcode starts out equal to the saved avatar key (empty when there is no profile or no
     * image), and tags the fragment with screenId and screenType for BaseScreen.
     */
    init {
        myProfile = ZangiProfileServiceImpl.getInstance().getMyProfile()
        if (myProfile != null) hashcode = myProfile!!.getImg() ?: ""
        mye164number = ZangiEngineUtils.getCurrentRegisteredUserId("")
        screenId = TAG
        screenType = BaseScreen.SCREEN_TYPE.BALANCE_FRAGMENT
    }


    /**
     * Shows VerifayPhoneNumberFR through the shared screen service; the view argument is not read.
     */
    private fun showVerifayPhoneNumberFragment(view: View) {
        BaseScreen.getScreenService().showFragment(VerifayPhoneNumberFR::class.java);
    }


    /**
     * Stores the largest keyboard height measured by the layout listener under KEYBOARD_HEIGHT. It
     * also detaches from NotificationCenter so the PROFILE_PICTURE_INTENT handler no longer writes
     * to this fragment's views.
     */
    override fun onDestroy() {
        super.onDestroy()
        // the receiver is registered only on the registration page
        if (isFromRegistrationPage) {
            profileBroadcastReceiverOnlyForReg?.let {
                activity?.unregisterReceiver(it)
            }
        }
        // In settings mode nothing measures the keyboard, so the value written is the initial 0.
        ZangiConfigurationService.putInt(Constants.KEYBOARD_HEIGHT, lastQvazyKeyboardHeight, true)
        NotificationCenter.removeObserver(this)
    }

    /**
     * Opens the camera right away when hasPermission returns true, or later from its callback once
     * that callback reports access. When access is refused, nothing opens.
     */
    private fun openCamera() {
        if (ZangiPermissionUtils.hasPermission(getActivity(), 1011, true) { _, hasAccess ->
                if (hasAccess) {
                    _openCamera()
                }
            }) {
            _openCamera()
        }
    }

    /**
     * Uses the camera request code, so the result goes to the camera branch of onActivityResult.
     */
    private fun _openCamera() {

        dispatchTakePictureIntent(PROFILE_PICKER_REQUEST_CODE_FROM_CAMERA)
    }

    /**
     * Same permission pattern as openCamera, with a different permission request id.
     */
    private fun openGallery() {
        if (ZangiPermissionUtils.hasPermission(getActivity(), 1007, true) { _, hasAccess ->
                if (hasAccess) {
                    _openGallery()
                }
            }) {
            _openGallery()
        }
    }

    /**
     * Opens the in-app gallery to pick a profile image. The chosen file path comes back in the
     * PHOTO_URI extra under PROFILE_PICKER_REQUEST_CODE.
     */
    private fun _openGallery() {
        BaseScreen.getScreenService().openZangiFileGalleryActivityForResult(this, DestinationType.SELECT_IMAGE_FOR_PROFILE, PROFILE_PICKER_REQUEST_CODE, null)
    }

    /**
     * Handles the profile service's picture notification, which follows a crop upload or a delete.
     * Events for another user are ignored. Events with PROFILE_PICTURE_TYPE only refresh myProfile
     * and, when a delete flag is present, hide the spinner and reset to the default avatar when it
     * is true. Events without it carry the new file path and hash.
     */
    private fun addObserver() {
        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.PROFILE_PICTURE_INTENT) { data ->
            val intent = data as? Intent
            val userNumber = intent?.getStringExtra("com.vrmessaging.vrapp.PROFILE_PICTURE_USER_NUMBER")
            // Read again on each event, so the comparison uses the currently registered id rather
            // than the one captured in init.
            mye164number = ZangiEngineUtils.getCurrentRegisteredUserId("")
            if (intent != null && userNumber != null && userNumber == mye164number) {
                if (intent.hasExtra("com.vrmessaging.vrapp.PROFILE_PICTURE_TYPE")) {
                    myProfile = ZangiProfileServiceImpl.getInstance().getMyProfile()
                    if (intent.hasExtra("com.vrmessaging.vrapp.PROFILE_PICTURE_IS_DELETEED")) {
                        val isDeleted = intent.getBooleanExtra("com.vrmessaging.vrapp.PROFILE_PICTURE_IS_DELETEED", false)
                        if (!this.isFromRegistrationPage) {
                            loadingProgres?.setVisibility(View.GONE)
                        } else {
                            progressBar?.setVisibility(View.GONE)
                        }
                        if (isDeleted) {
                            avatarIcon.setImageResource(DrawableResources.ic_default_contact_avatar)
                            editPhoto.setText(ResourceStrings.string_add)
                        }
                    }
                } else {
                    if (!this.isFromRegistrationPage) {
                        loadingProgres?.setVisibility(View.GONE)
                    } else {
                        progressBar?.setVisibility(View.GONE)
                    }
                    val uriString = intent.getStringExtra("com.vrmessaging.vrapp.PROFILE_PICTURE_URI")
                    // The hash is replaced only when the extra is present; otherwise the previous
                    // hashcode stays and decides the label below.
                    if (intent.hasExtra("com.vrmessaging.vrapp.PROFILE_PICTURE_HASH")) {
                        hashcode = intent.getStringExtra("com.vrmessaging.vrapp.PROFILE_PICTURE_HASH") ?: ""
                    }
                    if (uriString != null) {
                        photoUri = Uri.parse(uriString)
                    }
                    // Marks a pending photo change, so the next save uploads the image instead of
                    // sending only names.
                    isphotochange = true

                    val bmOptions = BitmapFactory.Options()
                    bmOptions.inTargetDensity = 160
                    bmOptions.outHeight = avatarIcon.getLayoutParams().height
                    bmOptions.outWidth = avatarIcon.getLayoutParams().width
                    // Decodes the file at photoUri. When decoding returns null, for example
                    // because the file is missing or unreadable, the avatar keeps its old image
                    // and no PROFILE_IMAGE_CHANGE is posted.
                    val profBitmap = BitmapFactory.decodeFile(photoUri?.getPath(), bmOptions)
                    if (profBitmap != null) {
                        avatarIcon.setImageBitmap(ZangiFileUtils.CircleBitmap(profBitmap, 0))
                        // Tells other observers the avatar changed, and only after a successful
                        // decode.
                        NotificationCenter.postNotificationName(NotificationCenter.NotificationType.PROFILE_IMAGE_CHANGE, Intent())
                    }
                    if (isFromRegistrationPage) {
                        continueBtn.setText(MainApplication.mainContext.getString(ResourceStrings.continue_txt))
                    }

                    if (hashcode.length > 0) {
                        editPhoto.setText(ResourceStrings.my_account_photo_edit)
                    } else {
                        editPhoto.setText(ResourceStrings.string_add)
                    }


                    // This flow has no Done press to wait for, so the change is saved immediately.
                    if (isWithoutMenu) {
                        editProfileWithoutMenu()
                    }
                }
            }
        }
    }

    /**
     * Consent dialog: agreeing opens the photo options, declining only dismisses. The final true
     * argument is passed through to AlertDialogUtils.
     */
    private fun askEditPhoto() {
        AlertDialogUtils.showAlertWithMessage(getActivity(), ResourceStrings.app_name, ResourceStrings.your_avatar_will_be_shared_with_other_users, ResourceStrings.agree, ResourceStrings.decline, DialogInterface.OnClickListener { dialog, which -> editPhotoClickFunctional() }, DialogInterface.OnClickListener { dialog, which ->
            if (dialog != null) {
                dialog.dismiss()
            }
        }, true)
    }

    /**
     * Builds the photo options list. The third item, delete, exists only when hashcode is
     * non-empty, so index 2 can only be picked when a photo exists. With an empty hashcode the
     * list has two entries: 0 for camera and 1 for gallery.
     */
    private fun editPhotoClickFunctional() {
        val alertDialog = AlertDialogUtils.getAlertDialog(getActivity())
        alertDialog.setTitle(ResourceStrings.profile_photo_alert_titile)
        val arrayList: Array<CharSequence>
        if (hashcode.length > 0) {
            arrayList = arrayOf<CharSequence>(getString(ResourceStrings.take_photo), getString(ResourceStrings.choose_photo), getString(ResourceStrings.delete_photo))
        } else {
            arrayList = arrayOf<CharSequence>(getString(ResourceStrings.take_photo), getString(ResourceStrings.choose_photo))
        }
        alertDialog.setItems(arrayList, DialogInterface.OnClickListener { dialog, which ->
            when (which) {
                0 -> {
                    openCamera()
                }

                1 -> {
                    openGallery()
                }

                // Deleting only changes local state here. The server delete happens at the next
                // save, when isphotochange is true and hashcode is empty.
                2 -> {
                    isphotochange = true
                    hashcode = ""
                    avatarIcon.setImageResource(DrawableResources.ic_default_contact_avatar)
                    editPhoto.setText(ResourceStrings.string_add)
                }

                else -> {}
            }
        })
        val popupWindow = alertDialog.create()
        popupWindow.setCanceledOnTouchOutside(true)
        // The dialog is built first but never shown for a missing or finishing activity, so
        // nothing is attached to a window that is going away.
        if (getActivity() == null || requireActivity().isFinishing) {
            return
        }
        popupWindow.show()
        // The size is applied after show(), with the width taken from
        // AlertDialogUtils.getAlertSize(), and the dialog is registered as the current one so it
        // can be dismissed from elsewhere.
        popupWindow.window?.setLayout(AlertDialogUtils.getAlertSize(), ViewGroup.LayoutParams.WRAP_CONTENT)
        AlertDialogUtils.setCurrentDialog(popupWindow)
        // Cancelling by back or an outside touch clears isWithoutMenu, so a later picture event
        // does not auto-save.
        popupWindow.setOnCancelListener { dialog: DialogInterface? ->
            isWithoutMenu = false
        }
    }

    /**
     * Save path for the avatar-tap flow. Unlike profileEditDoneClickFunctional, it keeps the raw
     * text, blanks included, and does not change edit mode or the menu. Names changed with no
     * photo change gives state 4 and a name update. A photo change with a hash gives state 3,
     * stops any pending upload and starts a new one. A photo change without a hash gives state 6,
     * stops the upload and deletes the avatar.
     */
    private fun editProfileWithoutMenu() {
        hideKeyPad(editFirstName)
        val firstName = editFirstName.text.toString()
        val lastName = editLastName.text.toString()

        // When nothing is stored, a profile keyed by the user id is created so the changes have
        // somewhere to go.
        if (myProfile == null) myProfile = Profile(mye164number)

        // Null names become "" so that comparing with EditText text, which is never null, does not
        // report a change for a field that was and is empty.
        if (myProfile?.firstName == null) myProfile?.firstName = ""
        if (myProfile?.lastName == null) myProfile?.lastName = ""

        var istherechanges = false

        if (myProfile?.firstName != firstName || myProfile?.lastName != lastName) {
            istherechanges = true
            myProfile?.firstName = firstName
            myProfile?.lastName = lastName
        }
        myProfile?.img = hashcode

        setFirstLastName(myProfile)

        // When neither names nor photo changed, nothing is stored or sent, although myProfile.img
        // was already updated in memory above.
        if ((!isphotochange) && (istherechanges)) {
            myProfile?.setState(4)
            ZangiProfileServiceImpl.getInstance().setMyProfile(myProfile)
            ZangiProfileServiceImpl.getInstance().editOrAddProfile(myProfile?.firstName, myProfile?.lastName, myProfile?.img, false)
        } else if (isphotochange) {
            if (!myProfile?.img.isNullOrEmpty()) {
                myProfile?.setState(3)
                // Stops any upload still running for this key before starting the new one.
                ZangiProfileServiceImpl.getInstance().stopupload(myProfile?.key)
                ZangiProfileServiceImpl.getInstance().uploadProfileImage(myProfile, ZangiProfileServiceImpl.getInstance().getProfileImageTempDir(), mye164number, "image")
            } else {
                myProfile?.setState(6)
                ZangiProfileServiceImpl.getInstance().stopupload(myProfile?.key)
                ZangiProfileServiceImpl.getInstance().deleteProfileImage(myProfile, myProfile?.key, "avatar")
            }
            ZangiProfileServiceImpl.getInstance().setMyProfile(myProfile)
            // Cleared so the next save does not resend the same image change.
            isphotochange = false
        }
    }

    /**
     * Handles four request codes: gallery pick, camera capture, the password flow (4854) and the
     * profile image viewer. Every image path ends in beginCrop, and every early exit hides the
     * spinner that the current mode uses. Any exception is only logged and also hides that
     * spinner.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d(TAG, "onActivityResult")
        try {
            // The spinner is shown before the returned path is checked, and an empty path hides it
            // again.
            if (requestCode == PROFILE_PICKER_REQUEST_CODE) {
                if (resultCode == Activity.RESULT_OK) {
                    if (!this.isFromRegistrationPage) {
                        loadingProgres?.setVisibility(View.VISIBLE)
                    } else {
                        progressBar?.setVisibility(View.VISIBLE)
                    }
                    val imgUri = data?.getStringExtra("com.vrmessaging.vrapp.PHOTO_URI")
                    if (TextUtils.isEmpty(imgUri)) {
                        if (!this.isFromRegistrationPage) {
                            loadingProgres?.setVisibility(View.GONE)
                        } else {
                            progressBar?.setVisibility(View.GONE)
                        }
                        return
                    }
                    val f = File(imgUri!!)
                    if (f.exists()) {
                        val contentUri = Uri.fromFile(f)
                        beginCrop(contentUri)
                    }
                }
            } else if (requestCode == PROFILE_PICKER_REQUEST_CODE_FROM_CAMERA) {
                // Empty when this fragment instance prepared no capture file, for example because
                // dispatchTakePictureIntent returned early.
                if (TextUtils.isEmpty(mCurrentPhotoPath)) {
                    if (!this.isFromRegistrationPage) {
                        loadingProgres?.setVisibility(View.GONE)
                    } else {
                        progressBar?.setVisibility(View.GONE)
                    }
                    return
                }
                if (!this.isFromRegistrationPage) {
                    loadingProgres?.setVisibility(View.VISIBLE)
                } else {
                    progressBar?.setVisibility(View.VISIBLE)
                }
                val image = File(mCurrentPhotoPath!!)
                val contentUri = Uri.fromFile(image)

                // On any non-OK result the target file is deleted, so a later capture does not
                // start from a leftover avatar.png.
                if (resultCode != Activity.RESULT_OK) {
                    if (image.exists()) {
                        image.delete()
                    }
                    if (!this.isFromRegistrationPage) {
                        loadingProgres?.setVisibility(View.GONE)
                    } else {
                        progressBar?.setVisibility(View.GONE)
                    }
                    return
                }
                Log.i(TAG, "!!!!!mCurrentPhotoPath=$mCurrentPhotoPath")
                Log.i(TAG, "!!!!!contentUri.getPath() = " + contentUri.getPath())
                beginCrop(contentUri)
            } else if (requestCode == 4854) {
                // Only the SHOW_HOME_SCREEN navigation result calls updatePasswordManually, which
                // checks again whether the password is user-entered and updates the row texts.
                if (resultCode == Activity.RESULT_OK && data!!.hasExtra("BUNDLE_REGISTRATION_FINISH_RESULT_KEY")) {
                    val navigeteTo = data.getSerializableExtra("BUNDLE_REGISTRATION_FINISH_RESULT_KEY") as ActivityNavigation
                    Log.i(TAG, "onActivityResult() ActivityNavigation = " + navigeteTo.name)
                    when (navigeteTo) {
                        ActivityNavigation.SHOW_HOME_SCREEN -> {
                            updatePasswordManually()
                        }

                        else -> {
                        }
                    }
                }
            } else if (requestCode == PROFILE_IMAGE_REQUEST_CODE) {
                // The image viewer can return a picked file (PHOTO_URI), a delete command, or a
                // camera file path ("take_photo"). Each is checked on its own, so more than one
                // can run for a single result. isWithoutMenu makes the later picture notification
                // save directly.
                if (resultCode == Activity.RESULT_OK) {
                    val uriString = data?.getStringExtra("com.vrmessaging.vrapp.PHOTO_URI")
                    val fromCamera = data?.getStringExtra("take_photo")
                    if (uriString != null) {
                        Log.d(TAG, "onActivityResult URI = $uriString")
                        val file = File(uriString)
                        if (file.exists()) {
                            val contentUri = Uri.fromFile(file)
                            beginCrop(contentUri)
                        }
                        this.isWithoutMenu = true
                    }
                    // Delete resets local state and saves at once; with hashcode empty,
                    // editProfileWithoutMenu takes its delete branch.
                    if (data?.getStringExtra("delete") != null && data.getStringExtra("delete") == "delete") {
                        isphotochange = true
                        hashcode = ""
                        avatarIcon.setImageResource(DrawableResources.ic_default_contact_avatar)
                        editProfileWithoutMenu()
                    }
                    if (fromCamera != null) {
                        if (!this.isFromRegistrationPage) {
                            loadingProgres?.setVisibility(View.VISIBLE)
                        } else {
                            progressBar?.setVisibility(View.VISIBLE)
                        }
                        val contentUri = Uri.fromFile(File(fromCamera))
                        Log.i(TAG, "!!!!!mCurrentPhotoPath=$mCurrentPhotoPath")
                        Log.i(TAG, "!!!!!contentUri.getPath() = " + contentUri.getPath())
                        beginCrop(contentUri)
                        this.isWithoutMenu = true
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error during capture from camera e = " + e.message)
            if (!this.isFromRegistrationPage) {
                loadingProgres?.setVisibility(View.GONE)
            } else {
                progressBar?.setVisibility(View.GONE)
            }
        }
    }

    /**
     * Rejects unsupported image types by path, showing an alert and hiding the spinner. Otherwise
     * it launches the cropper with guidelines and the app colors, and the result returns through
     * handleCrop.
     */
    private fun beginCrop(source: Uri) {
        if (!ZangiFileUtils.isSupportedImageType(source?.getPath())) {
            showCustomAlertText(context?.getString(ResourceStrings.not_supported_image_type))
            if (!this.isFromRegistrationPage) {
                loadingProgres?.setVisibility(View.GONE)
            } else {
                progressBar?.setVisibility(View.GONE)
            }
            return
        }
        val destination = Uri.fromFile(getCroppedFile())

        val backgroundColor = ContextCompat.getColor(MainApplication.mainContext, ColorResources.background_color)
        val toolbarColor = ContextCompat.getColor(MainApplication.mainContext, ColorResources.app_main_color)
        val cropImageOptions = CropImageOptions(
            guidelines = CropImageView.Guidelines.ON,
            progressBarColor = toolbarColor,
            activityBackgroundColor = backgroundColor
        )

        cropImage.launch(CropImageContractOptions(source, cropImageOptions))
    }

    /**
     * Always the same file name, "cropped", under TEMP_DIR, so only one crop file exists at a
     * time; the directory is created when missing. deleteCroppedFile removes this same path.
     */
    private fun getCroppedFile(): File {
        val tempDir = File(PathManager.TEMP_DIR);
        if (!tempDir.exists()) {
            tempDir.mkdirs()
        }
        return File(tempDir.path + "/cropped")
    }

    private fun deleteCroppedFile() {
        val cacheDir = File(PathManager.TEMP_DIR)
        if (cacheDir.exists()) {
            val croppedFile = File(cacheDir.path + "/cropped")
            if (croppedFile.exists()) croppedFile.delete()
        }
    }

    /**
     * Prepares avatar.png in the profile temp directory, records its path in mCurrentPhotoPath,
     * and asks a camera app to write there. It returns silently when the folder check fails.
     */
    private fun dispatchTakePictureIntent(requestCode: Int) {
        if (!ZangiFileUtils.checkFoldersExisting()) {
            return
        }
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        val storageDir = File(ZangiProfileServiceImpl.getInstance().getProfileTempDir())

        if (!storageDir.exists()) {
            storageDir.mkdirs()
        }

        val image = File(storageDir.path + "/" + "avatar.png")

        mCurrentPhotoPath = image.getAbsolutePath()

        var photoURI: Uri? = null
        if (android.os.Build.VERSION.SDK_INT <= 23) {
            photoURI = Uri.fromFile(image)
        } else {
            photoURI = FileProvider.getUriForFile(requireActivity(), MainApplication.sharedInstance.applicationId + ".provider", image)
        }


        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
        takePictureIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 3568813L)
        takePictureIntent.putExtra("return-data", true)

        // Without a matching camera app, startActivityForResult would throw
        // ActivityNotFoundException, so that case is only logged.
        if (context != null && takePictureIntent.resolveActivity(context!!.getPackageManager()) != null) {
            startActivityForResult(takePictureIntent, requestCode)
        } else {
            Log.e(TAG, "Activity with action android.media.action.IMAGE_CAPTURE not found")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root: View
        // The mode is read first because every branch below depends on it.
        if (getArguments() != null) {
            isFromRegistrationPage = requireArguments().getBoolean("is_from_registration", false)
        }
        if (this.isFromRegistrationPage) {
            // In registration mode the UI is built in code, and the host's toolbar and back icon
            // are hidden.
            val ui = if (context != null) {
                AddProfileUi(requireContext())
            } else {
                AddProfileUi(MainApplication.mainContext)
            }
            addProfileUi = ui
            root = ui
            screenManager.setToolbarVisibility(false)
            screenManager.setBackIconVisibility(false)

            val registrationUserId: String? = ZangiEngineUtils.getCurrentRegisteredUserId("")
            val profile = ZangiProfileServiceImpl.getInstance()
            myProfile = profile.getMyProfile()

            // With no local profile, a server fetch is requested. The receiver registered below
            // handles LOAD_PROFILE_AT_FIRST broadcasts, which fill the name fields and the avatar.
            if (null == myProfile) {
                profile.getUserProfileFromServer(registrationUserId)
            }
            // remembers the largest keyboard height seen while the screen is shown
            val viewTreeObserver = root.getViewTreeObserver()
            viewTreeObserver?.addOnGlobalLayoutListener {
                if (!this.isAdded) {
                    return@addOnGlobalLayoutListener
                }
                val r = Rect()

                root.getWindowVisibleDisplayFrame(r)
                val screenHeight: Int = root.getRootView()?.height ?: 0
                // Keyboard height is the root view height minus the visible frame height, minus
                // the status bar. For example, a root height of 2000 and a visible frame from 0 to
                // 1100 give 900; subtracting a 60 px status bar leaves 840, which passes the 100
                // px threshold and is kept if it beats the previous value.
                var keypadHeight = screenHeight - (r.bottom - r.top)
                // The status bar height is looked up by name in the android package; when the id
                // is 0, nothing is subtracted.
                val resourceId: Int = resources.getIdentifier("status_bar_height", "dimen", "android")
                if (resourceId > 0) {
                    keypadHeight -= resources.getDimensionPixelSize(resourceId)
                }

                // Differences of 100 px or less are not counted as a keyboard.
                if (keypadHeight > 100) {
                    if (keypadHeight > lastQvazyKeyboardHeight) {
                        lastQvazyKeyboardHeight = keypadHeight
                        Log.d(TAG, "KEYBOARD HEIGHT = $keypadHeight")
                    }
                }
            }
        } else {
            root = inflater.inflate(LayoutRes.screen_my_account, container, false)
            setHasOptionsMenu(true)
            val email = root.findViewById<TextView>(IdRes.tv_mail)
            // The email row is shown only when an email exists and IS_DISPLAY_EMAIL_TURN_ON is
            // off. When that flag is on, the email goes into the account row below instead.
            if (AppUserManager.getUserEmail() != "" && !Constants.IS_DISPLAY_EMAIL_TURN_ON) {
                email.show()
                email.text = AppUserManager.getUserEmail()
            } else {
                email.hide()
            }
            layoutVerifayPhoneNumber = root.findViewById(IdRes.layout_verify_phone_number) as RelativeLayout
            tvVerifyPhoneIcon = root.findViewById(IdRes.tv_verify_phone_icon) as TextView
        }

        editPhoto = root.findViewById<TextView>(IdRes.edit_photo)

        // editInfoContainer exists only in the settings layout; later uses check the mode first.
        if (!this.isFromRegistrationPage) {
            editInfoContainer = root.findViewById<View>(IdRes.edit_info_container)
        }
        editFirstName = root.findViewById<EditText>(IdRes.edit_first_name)
        editLastName = root.findViewById<EditText>(IdRes.edit_last_name)
        if (this.isFromRegistrationPage) {
            // A tap on the registration background hides the keyboard.
            addProfileUi?.setOnClickListener {
                hideKeyPad(editFirstName)
            }
        }

        if (!this.isFromRegistrationPage) {
            loadingProgres = root.findViewById<RelativeLayout>(IdRes.progress_bar_rel)
        } else {
            progressBar = root.findViewById<ZProgressBar>(IdRes.add_profile_progress_bar_rel)
        }
        avatarIcon = root.findViewById<ImageView>(IdRes.account_icon_id)

        editPhoto.setOnClickListener(editPhotoClickListener)

        if (!this.isFromRegistrationPage) {
            passcode_title = root.findViewById(IdRes.pass_code_title)
            passcode_desc = root.findViewById(IdRes.pass_code_text_desc)
            // Must run after passcode_title and passcode_desc are found, because it writes into
            // them; it also sets the userId read by the sign-out listener.
            updatePasswordManually()
            val passCodeLayout = root.findViewById<View>(IdRes.pass_code_container)
            if (Constants.IS_SET_PASSWORD_ENABLE_IN_PROFILE) {

                passCodeLayout.setOnClickListener {
                    setPasswordClick()
                }
            } else {
                passCodeLayout.visibility = View.GONE
            }

            accountContainer = root.findViewById<View>(IdRes.account_container)
            // The screen starts in view mode: edit widgets are hidden and the account container is
            // shown.
            setEditProfileViewsVisibility(false)
            val exitLayout = root.findViewById<RelativeLayout>(IdRes.sign_out_btn)

            val account = root.findViewById<TextView>(IdRes.account)
            accountFirstName = root.findViewById<TextView>(IdRes.account_id)
            // A tap on the name toggles edit mode the same way the menu does. menuItem may still
            // be null before the menu exists, and the icon calls are null-safe.
            accountFirstName.setOnClickListener { profileEditDoneClickFunctional(menuItem, false) }

            val callHistoryLayout = root.findViewById<RelativeLayout>(IdRes.my_recent_calls)
            val callHistoryTextView = root.findViewById<TextView>(IdRes.my_recent_calls_text)

            // The account row shows the email instead of the number only when the flag is on and
            // the user has an email.
            val userNumber: String? = if (Constants.IS_DISPLAY_EMAIL_TURN_ON && AppUserManager.isHaveEmail()) {
                AppUserManager.getUserEmail()
            } else {
                AppUserManager.getUserNumber()
            }

            account.setTextWithDividerIfNeeded(userNumber)

            exitLayout.setOnClickListener {
                // Shows the account-loss warning only when there is no email, userId is a dummy
                // number and the password is not user-entered. Otherwise it offers the
                // delete-or-keep history choice.
                if (!AppUserManager.isHaveEmail() && ContactsManager.isDummyNumber(userId) && !this.isUserEnteredPassword) {
                    showInfoThatUserCanLostAccount()
                } else {
                    showDeleteHistory()
                }
            }

            // The call-history row, its label and the divider above them are shown or hidden
            // together.
            if (Constants.IS_CALL_HISTORY_ON) {
                callHistoryLayout.visibility = View.VISIBLE
                callHistoryTextView.visibility = View.VISIBLE
                root.findViewById<View>(IdRes.divider_line_0).visibility = View.VISIBLE
                callHistoryLayout.setOnClickListener { redirectToZangiWab() }
                callHistoryTextView.setOnClickListener { redirectToZangiWab() }
            } else {
                callHistoryLayout.visibility = View.GONE
                callHistoryTextView.visibility = View.GONE
                root.findViewById<View>(IdRes.divider_line_0).visibility = View.GONE
            }
            layoutVerifayPhoneNumber.visibility = View.GONE
        } else {
            continueBtn = root.findViewById<TextView>(IdRes.continue_btn)
            continueBtn.setTextViewTint(getActivity(), ColorResources.app_main_blue_color, ColorResources.reg_email_button_shape_color)
            continueBtn.setEnabled(true)
            continueBtn.setText(getResources().getString(ResourceStrings.continue_txt))
            continueBtn.setOnClickListener {
                if (null == myProfile) {
                    myProfile = ZangiProfileServiceImpl.getInstance().getUserProfile(mye164number)
                }
                // With isRegistration true, the edit-mode toggle is skipped. isInEditMode is never
                // set in this mode, so the call goes straight to saving the names and any photo
                // change.
                profileEditDoneClickFunctional(null, true)
                screenManager.show(RegistrationActivity.StackEnum.FINISH_ACTIVITY_WITH_RESULT)
                ZangiConfigurationService.putBoolean("isPassedAllRegistrationPages", true, true)
            }
            editFirstName.addTextChangedListener(textWatcher)

            editLastName.addTextChangedListener(textWatcher)

            editFirstName.setOnEditorActionListener(editorActionListener)
            editLastName.setOnEditorActionListener(editorActionListener)
        }

        // Fills the name label and fields from the profile in both modes.
        setFirstLastName(myProfile)
        if (myProfile != null) {
            // photoUri defaults to the local avatar path for this user.
            val profileUri = ZangiProfileServiceImpl.getInstance().getProfileAvatarDir(mye164number)
            photoUri = Uri.parse(profileUri)

            val img = myProfile!!.getImg()

            // Three cases: no image key shows the default avatar; a key with a local file decodes
            // and circles it; a key with no file starts a download when the state is 1, 5 or 2.
            // When decoding fails, the avatar and label are left as they are.
            if (img == null || img.length == 0) {
                avatarIcon.setImageResource(DrawableResources.ic_default_contact_avatar)
                editPhoto.setText(ResourceStrings.string_add)
            } else if (ZangiProfileServiceImpl.getInstance().isFileExist(mye164number, true)) {
                val bmOptions = BitmapFactory.Options()
                bmOptions.inTargetDensity = 160
                bmOptions.outHeight = avatarIcon.getLayoutParams().height
                bmOptions.outWidth = avatarIcon.getLayoutParams().width

                val profBitmap = BitmapFactory.decodeFile(profileUri, bmOptions)
                if (profBitmap != null) {
                    avatarIcon.setImageBitmap(ZangiFileUtils.CircleBitmap(profBitmap, 0))
                    editPhoto.setText(ResourceStrings.my_account_photo_edit)
                }
            } else {
                val isInProgress = myProfile!!.getState()
                if (isInProgress == 1 || isInProgress == 5 || isInProgress == 2) {
                    ZangiProfileServiceImpl.getInstance().downloadProfilesBucketFromAmazon(myProfile, mye164number, "avatar")
                }
            }
        } else {
            avatarIcon.setImageResource(DrawableResources.ic_default_contact_avatar)
            editPhoto.setText(ResourceStrings.string_add)
        }

        // The share row is wired only when email display is off.
        if (!Constants.IS_DISPLAY_EMAIL_TURN_ON) {
            shareLayout = root.findViewById<LinearLayout>(IdRes.share_Layout_id)
            shareLayout?.visibility = View.VISIBLE
            accountTextView = root.findViewById<TextView>(IdRes.account)
            shareLayout?.setOnClickListener {
                // Two-second debounce: with taps at 10000 ms and 11500 ms, the second is ignored
                // (1500 < 2000), while a tap at 12100 ms passes.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 2000) {
                    return@setOnClickListener
                }
                mLastClickTime = SystemClock.elapsedRealtime()
                // loadingProgres is null in registration mode, so the spinner appears only in
                // settings mode.
                loadingProgres?.setVisibility(View.VISIBLE)

                val activity = getActivity()
                if (activity == null || activity.isFinishing || !isAdded) {
                    return@setOnClickListener
                }
                // The callback posts to the UI thread and hides the spinner when the private
                // number arrives or fails.
                ShareManger.sharePrivateNumber(activity.getString(ResourceStrings.share_in_profile_text), accountTextView?.getText()?.toString() ?: "", context, SharePrivateNumberCallback(this))
            }
        }


        // Fills the names and avatar from a LOAD_PROFILE_AT_FIRST broadcast, but only for the
        // current user. Missing name extras become empty strings, and a hash is taken only when
        // present.
        profileBroadcastReceiverOnlyForReg = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val userNumber = intent.getStringExtra("com.vrmessaging.vrapp.PROFILE_PICTURE_USER_NUMBER")
                if (userNumber != null && userNumber == mye164number) {
                    if (!this@ScreenMyAccount.isFromRegistrationPage) {
                        loadingProgres?.setVisibility(View.GONE)
                    } else {
                        progressBar?.setVisibility(View.GONE)
                    }
                    val uriString = intent.getStringExtra("com.vrmessaging.vrapp.PROFILE_PICTURE_URI")

                    if (intent.hasExtra("com.vrmessaging.vrapp.PROFILE_PICTURE_HASH")) {
                        hashcode = intent.getStringExtra("com.vrmessaging.vrapp.PROFILE_PICTURE_HASH") ?: ""
                    }
                    val bitmap = ZangiFileUtils.CircleBitmap(ProjectUtils.getBitmap(uriString), 0)
                    avatarIcon.setImageBitmap(bitmap)
                    val firstName = intent.getStringExtra("com.vrmessaging.vrapp.LOAD_PROFILE_AT_FIRST_NAME") ?: ""
                    val lastName = intent.getStringExtra("com.vrmessaging.vrapp.LOAD_PROFILE_AT_FIRST_LAST_NAME") ?: ""

                    editFirstName.setText(firstName)
                    editLastName.setText(lastName)
                    if (this@ScreenMyAccount.isFromRegistrationPage) {
                        continueBtn.setText(MainApplication.mainContext.getString(ResourceStrings.continue_txt))
                    }
                }
            }
        }
        // In registration mode the receiver is registered and the keyboard is opened; onDestroy
        // unregisters under the same check.
        if (this.isFromRegistrationPage) {
            registerBroadcast(profileBroadcastReceiverOnlyForReg!!, IntentFilter("com.vrmessaging.vrapp.LOAD_PROFILE_AT_FIRST"))
            openKeyPad(root)
        }

        // Added on every view creation; onDestroy removes all observers for this fragment.
        addObserver()
        avatarIcon.setOnClickListener {
            val userNumber = this.mye164number
            // With a display image, ProfileImageActivity opens with a shared-element transition,
            // and its result returns under PROFILE_IMAGE_REQUEST_CODE. Without one, the consent
            // and options flow starts and isWithoutMenu makes the picture event save at once.
            if (haveUserDisplayImage(null, userNumber)) {

                val intentProf = Intent(this.activity, ProfileImageActivity::class.java)
                val bundle = Bundle()
                bundle.putString("profile_image", "profile_image")
                intentProf.putExtras(bundle)
                intentProf.putExtra("com.vrmessaging.vrapp.PROFILE_IMAGE_KEY", this.mye164number)

                val avatarName = this.getResources().getString(ResourceStrings.profile_image_transition_name)
                val avatar = avatarIcon
                // The same name string is set on the view and given in the pair, and
                // makeSceneTransitionAnimation uses it to match the shared element.
                avatar.setTransitionName(avatarName)
                val imagePair1 = Pair<View, String>(avatar, avatarName)
                val options = ActivityOptionsCompat.makeSceneTransitionAnimation(this.requireActivity(), imagePair1)
                startActivityForResult(intentProf, PROFILE_IMAGE_REQUEST_CODE, options.toBundle())
            } else {
                this.askEditPhoto()
                this.isWithoutMenu = true
            }
        }

        return root
    }


    /**
     * The menu is built only in settings mode, where setHasOptionsMenu(true) was called; the edit
     * item is kept for later icon swaps.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(MenuResources.my_account, menu)
        menuItem = menu.findItem(IdRes.edit_profile)
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Choosing edit from the menu clears isWithoutMenu, so picture events wait for the Done press
     * instead of saving on their own.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == IdRes.edit_profile) {
            this.isWithoutMenu = false
            profileEditDoneClickFunctional(item, false)
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // In registration mode the keyboard is shown on every resume, with focus on the first-name
        // field.
        if (isFromRegistrationPage) {
            showKeyPad(editFirstName)
        }
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // After every layout change, addProfileUi's y is set to its getHeightView() value. This
        // applies only in registration mode, since addProfileUi is null otherwise.
        addProfileUi?.addOnLayoutChangeListener { view, p1, p2, p3, p4, p5, p6, p7, p8 ->
            addProfileUi?.y = addProfileUi?.getHeightView()!!.toFloat()
        }
    }

    /**
     * Works as a toggle. Outside registration it first flips edit mode, but refuses when the user
     * has an email and the first name is blank. Then, when no longer in edit mode, it saves; when
     * now in edit mode, it switches the item to the confirm icon, shows the keyboard and drops any
     * pending photo flag.
     */
    private fun profileEditDoneClickFunctional(item: MenuItem?, isRegistration: Boolean) {
        if (!isRegistration) {
            if (AppUserManager.isHaveEmail()) {
                // Whitespace is stripped before the check, so "  " becomes "" and the method
                // returns, leaving the screen in view mode.
                val editFirstName = editFirstName.text.toString().replace("\\s".toRegex(), "")
                if (TextUtils.isEmpty(editFirstName)) return
            }
            setEditProfileViewsVisibility(!isInEditMode)
        } else {
            Log.e(TAG, "profileEditDoneClickFunctional ->  } else {")
            if (myProfile == null && !isRegistration) {
                Log.e(TAG, "profileEditDoneClickFunctional ->  if (myProfile == null) {")
                ZangiProfileServiceImpl.getInstance().setMyProfile(null)
                return
            }
        }

        if (!isInEditMode) {
            item?.setIcon(DrawableResources.ic_editor)
            item?.setTitle(ResourceStrings.edit)
            hideKeyPad(editFirstName)
            val firstNameText = editFirstName.text.toString()
            // A whitespace-only name is treated as missing and is stored as "".
            val firstName: String? = if (TextUtils.isEmpty(firstNameText.replace("\\s".toRegex(), ""))) null else editFirstName.text.toString()
            val lastNameText = editLastName.text.toString()
            val lastName: String? = if (TextUtils.isEmpty(lastNameText.replace("\\s".toRegex(), ""))) null else editLastName.text.toString()

            if (myProfile == null) myProfile = Profile(mye164number)

            var istherechanges = false

            if (!firstName.equals(myProfile?.firstName) || !lastName.equals(myProfile?.lastName)) {
                istherechanges = true
                myProfile?.firstName = firstName ?: ""
                myProfile?.lastName = lastName ?: ""
            }
            myProfile?.img = hashcode

            setFirstLastName(myProfile)

            // Same three-way choice as editProfileWithoutMenu, with differences. The name update
            // also marks an edit in progress for the key. The upload branch resends the names too.
            // The delete branch removes both the "avatar" and the "image" copies.
            if ((!isphotochange) && (istherechanges)) {
                Log.e(TAG, "profileEditDoneClickFunctional -> !isphotochange && istherechanges")
                myProfile!!.setState(4)
                ZangiProfileServiceImpl.getInstance().setMyProfile(myProfile)
                ZangiProfileServiceImpl.getInstance().setEditOrAddProfileInProgress(true, myProfile!!.getKey())

                ZangiProfileServiceImpl.getInstance().editOrAddProfile(myProfile!!.firstName, myProfile!!.lastName, if (myProfile != null) myProfile!!.img else null, false)
            } else if (isphotochange) {
                if (!myProfile!!.img.isNullOrEmpty()) {
                    myProfile!!.state = 3
                    ZangiProfileServiceImpl.getInstance().stopupload(myProfile!!.key)
                    ZangiProfileServiceImpl.getInstance().editOrAddProfile(myProfile!!.firstName, myProfile!!.lastName, if (myProfile != null) myProfile!!.img else null, false)
                    ZangiProfileServiceImpl.getInstance().uploadProfileImage(myProfile, ZangiProfileServiceImpl.getInstance().getProfileImageTempDir(), mye164number, "image")
                } else {
                    myProfile!!.state = 6
                    ZangiProfileServiceImpl.getInstance().stopupload(myProfile!!.key)
                    ZangiProfileServiceImpl.getInstance().deleteProfileImage(myProfile, myProfile!!.key, "avatar")
                    ZangiProfileServiceImpl.getInstance().deleteProfileImage(myProfile, myProfile!!.key, "image")
                }
                ZangiProfileServiceImpl.getInstance().setMyProfile(myProfile)
                isphotochange = false
            }
        } else {
            item?.setIcon(DrawableResources.confirm)
            item?.setTitle(ResourceStrings.done_btn)
            showKeyPad(editFirstName)
            // Any photo flag set before entering edit mode is dropped, so only changes made during
            // this edit are saved.
            isphotochange = false
        }
    }

    /**
     * The only place that sets isInEditMode. true shows the photo button and edit fields and hides
     * the account container; false does the opposite. The photo label follows hashcode.
     */
    private fun setEditProfileViewsVisibility(state: Boolean) {
        if (state) {
            isInEditMode = true

            if (hashcode.length > 0) {
                editPhoto.setText(ResourceStrings.my_account_photo_edit)
            } else {
                editPhoto.setText(ResourceStrings.string_add)
            }

            editPhoto.visibility = View.VISIBLE
            if (!isFromRegistrationPage) editInfoContainer.visibility = View.VISIBLE
            accountContainer?.visibility = View.GONE
        } else {
            isInEditMode = false

            editPhoto.visibility = View.GONE
            if (!isFromRegistrationPage) editInfoContainer.visibility = View.GONE
            accountContainer?.visibility = View.VISIBLE
        }
    }

    /**
     * Because toggleSoftInput toggles, this opens the keyboard only when it is hidden.
     */
    private fun openKeyPad(view: View) {
        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        imm?.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
    }

    /**
     * Warns that the account can be lost. The positive button leads to setting a password. The
     * negative button clears the registration number and signs out with history deleted, but it
     * stays disabled during the countdown. Nothing is built when the fragment is not attached.
     */
    private fun showInfoThatUserCanLostAccount() {
        val activity = getActivity()
        val builder = if (activity != null && !activity.isFinishing && isAdded) {
            AlertDialogUtils.getAlertDialog(activity)
                    .setTitle(ResourceStrings.app_name)
                    .setMessage(ResourceStrings.account_can_lost_dialog_message)
                    .setCancelable(true)
                    .setPositiveButton(ResourceStrings.set_password) { dialog, _ ->
                        this.setPasswordClick()
                        dialog?.dismiss()
                    }
                    .setNegativeButton(ResourceStrings.continue_to_sign_out) { dialog, _ ->
                        LoginManager.clearCurrentRegistrationNumber()
                        signOutWithDeleteHistory(2)
                        dialog?.dismiss()
                    }
        } else {
            null
        }
        val dialog = builder?.create()
        // The dialog clears AlertDialogUtils' current dialog only if it still points to this one,
        // so a newer dialog registered in the meantime is not dismissed.
        dialog?.setOnDismissListener { if (AlertDialogUtils.getCurrentDialog() == it) AlertDialogUtils.dismissCurrentDialog() }
        AlertDialogUtils.setCurrentDialog(dialog)
        dialog?.show()
        dialog?.window?.setLayout(AlertDialogUtils.getAlertSize(), ViewGroup.LayoutParams.WRAP_CONTENT)

        // getButton(-2) is the negative button (DialogInterface.BUTTON_NEGATIVE); it starts
        // disabled and gray.
        val button = dialog?.getButton(-2)
        button?.isEnabled = false
        button?.setTextColor(ContextCompat.getColor(context ?: MainApplication.mainContext, ColorResources.app_gray_2))

        // Trace: the label shows "(5)", then "(4)" down to "(1)", one step per second on a
        // background thread, and after about five seconds returns to plain text and becomes
        // enabled. Updates are skipped once the activity is gone.
        var seconds = 5
        val negativeDefaultText = context?.getString(ResourceStrings.continue_to_sign_out)
        // counts down before the sign out button becomes available
        object : Thread() {
            override fun run() {
                while (seconds > 0) {
                    val text = "$negativeDefaultText ($seconds)"
                    this@ScreenMyAccount.activity?.runOnUiThread { button?.text = text }
                    Thread.sleep(1000)
                    seconds--
                }
                this@ScreenMyAccount.activity?.runOnUiThread {
                    button?.text = negativeDefaultText
                    button?.isEnabled = true
                }
            }
        }.start()
    }

    /**
     * Keep-history sign out: clears all caches and this user's image cache entry, runs the logout,
     * and ends by killing the app process.
     */
    private fun signOutClickHandler(activity: Activity?) {
        if (activity == null) {
            return
        }
        CacheManager.removeAllCache()

        val currentRegisteredUserId = ZangiEngineUtils.getCurrentRegisteredUserId()
        if (!TextUtils.isEmpty(currentRegisteredUserId)) {
            EsyLoader.removeFromCache(currentRegisteredUserId!!)
        }

        LoginManager.afterLogout(activity)

        android.os.Process.killProcess(android.os.Process.myPid())
        activity.finish()
    }

    /**
     * Items are matched by their label uppercased in the default locale, so the list must show
     * them that way. Delete history calls signOutWithDeleteHistory(2). Keep history stores tab 2
     * when contacts are not sent to the server, then calls signOutClickHandler. In every case the
     * current dialog is dismissed afterwards.
     */
    private fun showDeleteHistory() {
        AlertDialogUtils.showDialogList(getContext(), Any(), AlertObject.FOR_WHICH_DIALOG_ENUM.DELETE_USER_HISTORE, object : AlertObject.DialogListItemClickDelegate {
            override fun dialogItemClick(i: Int) {
                super.dialogItemClick(i)
            }

            override fun dialogItemClick(_itemStr: String) {
                val string = getString(ResourceStrings.delete_history)
                val element = string.uppercase(Locale.getDefault())
                if (element == _itemStr) {
                    signOutWithDeleteHistory(2)
                } else {
                    val string = getString(ResourceStrings.keep_history)
                    val element = string.uppercase(Locale.getDefault())
                    if (element == _itemStr) {
                        if (!Constants.IS_CONTACTS_SEND_TO_SERVER) ZangiConfigurationService.putInt("currentTabId", 2, true)
                        signOutClickHandler(getActivity())
                    }
                }
                AlertDialogUtils.dismissCurrentDialog()
            }


            override fun choosedSelections(_strList: List<String>) {}
        })
    }

    /**
     * Stores the tab id i when contacts are not sent to the server, asks ProjectUtils to delete
     * user data with a callback that hangs up calls, then deletes this device's crypto keys.
     */
    private fun signOutWithDeleteHistory(i: Int) {
        if (!Constants.IS_CONTACTS_SEND_TO_SERVER) ZangiConfigurationService.putInt("currentTabId", i, true)
        ProjectUtils.deleteUserData(getActivity(), false) {
            hangUpCallWhenSignOut()
        }
        CryptManager.deleteMyKeys()
    }

    /**
     * The service-built full name decides whether any name exists. When it is empty, the label
     * shows the "your name" placeholder and both fields are cleared. Otherwise the fields get the
     * first and last names, with "" for null, and the label gets the built name.
     */
    private fun setFirstLastName(myProfile: Profile?) {
        val fullName = ZangiProfileServiceImpl.setNameByProfile(myProfile, "")
        if (fullName == null || fullName.length == 0) {
            if (!this.isFromRegistrationPage) accountFirstName.text = resources.getString(ResourceStrings.your_name)
            editFirstName.setText("")
            editLastName.setText("")
        } else {
            if (myProfile != null) {
                val firstName = if (myProfile.firstName != null) myProfile!!.firstName else ""
                val lastName = if (myProfile.lastName != null) myProfile!!.lastName else ""

                if (!this.isFromRegistrationPage) accountFirstName.text = ZangiProfileServiceImpl.setNameByProfile(this.myProfile, getString(ResourceStrings.your_name))
                editFirstName.setText(firstName)
                editLastName.setText(lastName)
            }
        }
    }

    /**
     * Marks getting started as ended and opens RegistrationActivity at the RESET_PASSWORD step in
     * manual mode; the result comes back under 4854.
     */
    private fun setPasswordClick() {
        ZangiConfigurationService.putBoolean("GETTING_STARTED_IS_ENDED", true, true)
        val intent = Intent(getContext(), RegistrationActivity::class.java)
        intent.putExtra("BUNDLE_REGISTRATION_ENUM_KEY", RegistrationActivity.StackEnum.RESET_PASSWORD.ordinal)
        intent.putExtra("BUNDLE_REGISTRATION_IS_PASSWORD_MANUALLY_MODE", true)
        startActivityForResult(intent, 4854)
    }

    /**
     * Finds the registration record for the user. For a real number without an email, the key must
     * carry the zip code prefix: with zipCode "1", userId "5550100" becomes "15550100", while
     * "15550100" is used as it is. With an email or a dummy number, userId is used as it is.
     */
    private fun updatePasswordManually() {
        this.zipCode = ZangiEngineUtils.getZipCode()
        this.userId = ZangiConfigurationService.getString("IDENTITY_PHONE_NUMBER.com.beint.zangi.core.c.b", "")

        val haveEmail = AppUserManager.isHaveEmail()

        registrationInfo = if (!haveEmail && !ContactsManager.isDummyNumber(userId)) {
            var propertyValue = userId
            if (propertyValue != null && propertyValue.startsWith(zipCode ?: "")) {
                CommonStorageServiceImpl.getRegistrationInfoByUserId(userId)
            } else {
                CommonStorageServiceImpl.getRegistrationInfoByUserId(zipCode + userId)
            }
        } else {
            CommonStorageServiceImpl.getRegistrationInfoByUserId(userId)
        }
        isUserEnteredPassword = false
        if (registrationInfo != null) {
            Log.i(TAG, "------------>  " + registrationInfo!!.isGeneratedPassword)
            // isGeneratedPassword == 0 counts as a user-entered password; with no record it stays
            // false, and the row titles follow the result.
            isUserEnteredPassword = registrationInfo!!.isGeneratedPassword == 0
        }
        if (isUserEnteredPassword) {
            passcode_title.setText(ResourceStrings.my_account_change_password_title)
            passcode_desc.setText(ResourceStrings.my_account_change_password_desc)
        } else {
            passcode_title.setText(ResourceStrings.my_account_set_password_title)
            passcode_desc.setText(ResourceStrings.my_account_set_password_desc)
        }
    }

    /**
     * Removes the zip-code prefix from the full id by length, so id "15550100" with zip "1" gives
     * "5550100". Then it opens the application_link login URL with username, country and the
     * recents target through ACTION_VIEW.
     */
    private fun redirectToZangiWab() {
        val fullphoneNumber = ZangiEngineUtils.getCurrentRegisteredUserId("")
        val zCode: String = ZangiEngineUtils.getZipCode() ?: ""
        val length = zCode.length
        val number = fullphoneNumber!!.substring(length, fullphoneNumber.length)
        val data = Uri.parse(getActivity()?.getString(ResourceStrings.application_link) + "/en/home/login?username=" + number + "&country=" + zCode + "&uri_string=recents")
        val intent = Intent(Intent.ACTION_VIEW, data)

        startActivity(intent)
    }

    /**
     * Largest keyboard height measured in pixels, starting at 0, and written to the configuration
     * in onDestroy.
     */
    private var lastQvazyKeyboardHeight = 0

    /**
     * Receives the private-number lookup result. Both methods return early unless the fragment is
     * added and its activity is not finishing, and they post their UI work through runOnUiThread.
     */
    class SharePrivateNumberCallback(account: ScreenMyAccount) : LoginManager.GetPrivateNumberResult {
        val screenMyAccount = WeakReference(account).get()
        override fun onError() {
            val activity = screenMyAccount?.getActivity()
            if (activity == null || activity.isFinishing || screenMyAccount?.isAdded != true) {
                return
            }
            activity.runOnUiThread {
                screenMyAccount?.loadingProgres?.setVisibility(View.GONE)
                val d = Intent()
                // The error case posts PRIVATE_NUMBER with an "error" extra, while success posts
                // it with an empty intent, so listeners can tell the two apart by that extra.
                d.putExtra("error", activity.getString(ResourceStrings.alert_share_private_text))
                NotificationCenter.postNotificationName(NotificationCenter.NotificationType.PRIVATE_NUMBER, d)
            }
        }

        override fun onResult(result: String) {
            val activity = screenMyAccount?.getActivity()
            if (activity == null || activity.isFinishing || screenMyAccount?.isAdded != true) {
                return
            }
            activity.runOnUiThread {
                screenMyAccount?.loadingProgres?.setVisibility(View.GONE)
                // The share sheet opens with the returned number before PRIVATE_NUMBER is posted.
                ShareManger.sharePrivateNumber(activity, result)
                val d = Intent()
                NotificationCenter.postNotificationName(NotificationCenter.NotificationType.PRIVATE_NUMBER, d)
            }
        }
    }
}
