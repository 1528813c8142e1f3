package com.zalrebex.project.screens.contacts

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.app.AlertDialog
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.zalrebex.project.adapter.InfoNumberAdapter
import com.zalrebex.project.call.CallHelper
import com.zalrebex.project.core.UserLastActivity.LastActivityModel
import com.zalrebex.project.core.events.RegistrationEventArgs
import com.zalrebex.project.core.events.RegistrationEventTypes
import com.zalrebex.project.core.managers.ContactsManagerSync
import com.zalrebex.project.core.model.ModelForContactInfoFragment
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.model.recent.ZangiRecentGroup
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.services.impl.BlockContactServiceImpl
import com.zalrebex.project.core.services.impl.StorageService
import com.zalrebex.project.core.utils.CheckNumbersObjectResponse
import com.zalrebex.project.core.utils.CheckNumbersResponse
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.core.utils.ZangiPermissionUtils
import com.zalrebex.project.enums.MultySelectType
import com.zalrebex.project.managers.ContactsManagerHelper
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.interfaces.ContactInfoFragmentInt
import com.zalrebex.project.screens.sms.ConversationView
import com.zalrebex.project.utils.ZProgressBar
import com.google.android.material.appbar.AppBarLayout
import q3.ResourceLayouts
import q3.ResourceStrings

class ContactInfoFragmentView : BaseScreen(), ContactInfoFragmentInt
        , InfoNumberAdapter.InfoNumberAdapterDelegate
        , AlertScreen.ALertScreenDelegate
        , LastActivityModel
        , EnterIdNumberView.EnterInternalNumberViewDelegate {
    private val TAG = ContactInfoFragmentView::class.java.canonicalName
    private var isAvatarImage: Boolean = true

    private val CONTACT_TILE_AVATAR_SIZE: Int
    private val ANIM_DURATION: Long
    private val ANIM_DURATION_END: Long

    private var parentLayoutR: RelativeLayout? = null
    var parentLayoutV: LinearLayout? = null
    private var progressLayout: RelativeLayout? = null
    private var progressBar: ZProgressBar? = null
    var blockContactLayout: LinearLayout? = null
    var contactImage: ImageView? = null
    var conversationJid: String? = null
    private var menu: Menu? = null

    var zangiContact: Contact? = null
    private var zangiRecentGroup: ZangiRecentGroup? = null
    var currentConversation: Conversation? = null
        private set(value) {
            field = value
        }

    private var isRecentInfo: Boolean = false
    private var contactInfo: ModelForContactInfoFragment? = null
    private var recentGroupList: List<ZangiRecentGroup>? = null
    private var isContactEdited = false

    var afterSharedMedia = false
        private set(value) {
            field = value
        }

    private var alert: AlertDialog? = null
    private var avatarBitmap: Bitmap? = null
    private var appBarLayout: AppBarLayout? = null

    private var isCloseAnimationStarted: Boolean = false

    // Picks the avatar source in priority order: a contact with a non-empty identifier, then the
    // recent group, then contactInfo. With none of them, the previous bitmap and flag are kept.
    // Nothing runs if the fragment has no context.
    private fun updateViewWithContactAvatar(it: ContactInfoFragmentView, contactInfo: ModelForContactInfoFragment?) {
        if (it.context != null) {
            if (it.zangiContact != null && it.zangiContact?.identifire != "") {
                val pair = ContactsManagerHelper.getContactAvatar(it.zangiContact!!, it.CONTACT_IMAGE_HEIGHT, it.CONTACT_TILE_AVATAR_SIZE)
                it.avatarBitmap = pair.first
                // A null second value in the pair counts as "no real image".
                it.isAvatarImage = pair.second ?: false
            } else if (it.zangiRecentGroup != null) {
                val pair = ContactsManagerHelper.getContactAvatar(it.zangiRecentGroup!!, it.CONTACT_IMAGE_HEIGHT, it.CONTACT_TILE_AVATAR_SIZE)
                it.avatarBitmap = pair.first
                it.isAvatarImage = pair.second ?: false
            } else {
                if (contactInfo != null) {
                    val pair = ContactsManagerHelper.getContactAvatar(contactInfo, it.CONTACT_IMAGE_HEIGHT, it.CONTACT_TILE_AVATAR_SIZE)
                    it.avatarBitmap = pair.first
                    it.isAvatarImage = pair.second ?: false
                }
            }

            // The refresh is posted to the main looper, so the UI update runs on the main thread
            // whichever thread loaded the bitmap.
            Handler(Looper.getMainLooper()).post{
                it.refreshContactAvatar(it.isAvatarImage, it.avatarBitmap)
            }
        }
    }

    // Same as the contact variant, but the contact is never consulted; only the recent group or
    // contactInfo are used.
    private fun updateViewWithRecentGroupAvatar(it: ContactInfoFragmentView, contactInfo: ModelForContactInfoFragment?) {
        if (it.context != null) {
            if (it.zangiRecentGroup != null) {
                val pair = ContactsManagerHelper.getContactAvatar(it.zangiRecentGroup!!, it.CONTACT_IMAGE_HEIGHT, it.CONTACT_TILE_AVATAR_SIZE)
                it.avatarBitmap = pair.first
                it.isAvatarImage = pair.second ?: false
            } else {
                if (contactInfo != null) {
                    val pair = ContactsManagerHelper.getContactAvatar(contactInfo, it.CONTACT_IMAGE_HEIGHT, it.CONTACT_TILE_AVATAR_SIZE)
                    it.avatarBitmap = pair.first
                    it.isAvatarImage = pair.second ?: false
                }
            }

            Handler(Looper.getMainLooper()).post{
                it.refreshContactAvatar(it.isAvatarImage, it.avatarBitmap)
            }
        }
    }


    // If permission is already granted, the call starts at once; otherwise it starts from the
    // callback after a grant. A denial does nothing.
    private fun videoCall(){
        // 1009: permission request code for a video call
        val isPermissionOk = ZangiPermissionUtils.hasPermission(
            activity, 1009, true) { permission, grantResult ->
            if (grantResult) {
                _videoCall()
            }
        }

        if (isPermissionOk) {
            _videoCall()
        }
    }

    // Unlike videoCall, a denied permission still proceeds through the new-dialog path.
    fun zangiOut(){
        // 1001: permission request code for an audio call
        val isPermissionOk = ZangiPermissionUtils.hasPermission(
            activity, 1001, true) { permission, grantResult ->
            if (grantResult) {
                _zangiOut()
            }else{
                _zangiOutWithNewDialog()
            }
        }

        if (isPermissionOk) {
            _zangiOut()
        }

    }

    // The contact is marked edited for every event type, even when there is no contact. Only
    // CONTACT_REGISTERED for a contact with at least one number requests user status. Exceptions
    // are logged and swallowed.
    fun actionRegistrationEvent(args: RegistrationEventArgs) {
        isContactEdited = true
        try{
            Log.i(TAG, "Main Signal Receive " + args.eventType + "!!!!!!!!!!")
            val contact = zangiContact
            if (contact != null){
                when (args.eventType) {
                    RegistrationEventTypes.CONTACT_REGISTERED -> {
                        if (contact.contactNumbers.isNotEmpty()) {
                            sendRequestUserStatus()
                        }
                    }
                    else -> {
                    }
                }
            }
        }catch (e: Exception){
            Log.i(TAG, "mSignallingBroadcastReceiver exception message "+e.message+ "!!!!!!!!!!")
        }

    }

    // A blocked number gets an alert instead of a call. Progress is shown before makeCallBack and
    // hidden here only when it returns false.
    fun callBack(zangiNumber: String) {
        val number = BlockContactServiceImpl.getInstance().getZangiBlockNumber(zangiNumber)
        if (number == null) {
            createProgressBar()
            showCallBackProgress(progressLayout, parentLayoutR, progressBar)
            val response = makeCallBack(zangiNumber, progressLayout, this.view)
            if (!response) {
                hideCallBackProgress()
            }
        } else {
            CallHelper.blockedContactCallOrSendMessageAlert(this.activity, zangiNumber, object : ConversationView.blockNumberCallback{
                override fun callback(isBlocked: Boolean) {
                    if(isBlocked){
                        blockContactLayout?.let { blockContactButton ->
                            this@ContactInfoFragmentView.setTitleText(blockContactButton, ResourceStrings.block_contact)
                        }
                    }
                }
            })
        }
    }

    fun checkNumberRequestResponse(responseData: Any?): Boolean {
        // Data that is not a List is passed on as null.
        val checkNumbersResponse = CheckNumbersResponse(responseData as? List<*>)
        // An empty result counts as not registered.
        if (checkNumbersResponse.numbers.size == 0) {
            return false
        }

        val iterator: Iterator<*> = checkNumbersResponse.numbers.iterator()
        while (iterator.hasNext()) {
            // Every element must be a CheckNumbersObjectResponse; any other type throws here. A
            // single unregistered number makes the whole check false.
            val checkNumbersObjectResponse = iterator.next() as CheckNumbersObjectResponse
            if (!checkNumbersObjectResponse.registered) {
                return false
            }
        }

        return true
    }

    override fun clcickCreateNewConatc() {
        addToContactButtonAction()
        alert?.dismiss()
    }

    override fun clcikAddToExistingContact() {
        // Despite its name this is an Intent used as the extras carrier.
        val bundle = Intent()
        bundle.putExtra(Constants.LOAD_ONLY_NOT_ZANGI_CONTACTS, MultySelectType.ADD_TO_EXISTING_CONTACTS)
        bundle.putExtra("isExisting", true)
        var number: String?
        var email: String?
        when {
            // The recent group takes precedence over contactInfo. With neither, nothing opens and
            // the alert stays shown.
            zangiRecentGroup != null -> {
                number = zangiRecentGroup?.displayNumber
                // Email is attached only when the display flag is on.
                email = if (Constants.IS_DISPLAY_EMAIL_TURN_ON) {
                    zangiRecentGroup?.displayEmail
                } else {
                    null
                }
            }

            contactInfo != null -> {
                number = contactInfo?.displayNumber
                email = if (Constants.IS_DISPLAY_EMAIL_TURN_ON) {
                    contactInfo?.email
                } else {
                    null
                }
            }

            else -> return
        }
        // Normalised to E.164 without the leading plus, using the current zip code.
        number = ZangiEngineUtils.getE164WithoutPlus(number, ZangiEngineUtils.getZipCode(), false).toString()
        bundle.putExtra("number", number)

        if (email != null) {
            bundle.putExtra("email", email)
        }
        getScreenService().showFragment(MultiSelectListFragment::class.java, bundle, null, false)
        alert?.dismiss()
    }

    override fun clcikBlockContact() {
        blockContact()
        alert?.dismiss()
    }

    fun closeFragmentWithAnimator() {
        // The guard keeps repeated close requests from starting a second animator and finishing
        // twice.
        if (!isCloseAnimationStarted){
            isCloseAnimationStarted = true
            // Runs 1 to 0, the reverse of the enter animator's 0 to 1.
            val animator = ValueAnimator.ofFloat(1F, 0F)

            // Captured once before starting, so every frame measures from the same scroll
            // position. Falls back to 0 when there is no behavior.
            val initialScroll = (((appBarLayout?.layoutParams) as CoordinatorLayout.LayoutParams).behavior as AppBarLayout.Behavior?)?.a() ?: 0

            animator.duration = ANIM_DURATION_END

            // Hardware layers speed up the per-frame redraws. They are not reset because the
            // screen finishes when the animation ends.
            contactImage?.setLayerType(View.LAYER_TYPE_HARDWARE, null)
            parentLayoutV?.setLayerType(View.LAYER_TYPE_HARDWARE, null)

            // The bottom is read before any frame changes the layout.
            val parentLayoutBottom: Int = appBarLayout?.bottom ?: 0
            animator.addUpdateListener { valueAnimator ->
                closeFragmentWithAnimatorUpdate(
                    initialScroll,
                    this,
                    parentLayoutBottom,
                    valueAnimator
                )
            }

            animator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(p0: Animator) {}
                override fun onAnimationEnd(p0: Animator) {
                    finishWithNoAnimation()
                }
                override fun onAnimationCancel(p0: Animator) {}
                override fun onAnimationRepeat(p0: Animator) {}
            })

            animator.start()
        }
    }

    // With nothing left to display, the screen goes back. Otherwise it re-renders with the current
    // data.
    fun contactListUpdated(intent: Intent) {
        val contact:Contact? = zangiContact
        when {
            contact == null && zangiRecentGroup == null && contactInfo == null -> {
                back()
                return
            }
            else -> {
                isContactEdited = true
                updateView(contact, contactInfo, zangiRecentGroup, recentGroupList, true)
            }
        }
    }

    // For a non-internal contact already stored, it is marked unsynced and a sync is triggered. If
    // it is not stored, its numbers are checked instead. Internal contacts only request status,
    // and only when they have numbers.
    fun getUserProfile(){
        if (!isZangiContact()){
            val storageService = StorageService
            val cont = storageService.getContactByIdentifire(this.zangiContact?.identifire)
            if (cont != null){
                cont.synced = false
                storageService.addOrUpdateContact(cont)
                ContactsManagerSync.syncContact()
            } else {
                checkContactNumbersForZangi()
            }
        } else if (getContactNumbersCount() > 0){
            sendRequestUserStatus()
        }
    }

    fun makeContactNumberInternal(){
        val numbers = getNumberList()

        // The number-based check applies only when there is no contact; a contact's own isInternal
        // always wins.
        val isZangiNumber: Boolean = zangiContact == null && numbers.any { n ->  n.isZangi == 1}

        val isInternal = zangiContact?.isInternal ?: isZangiNumber

        refreshCallButtons(isInternal)
        // Functional buttons and the internal-number view are updated only when contactInfo is
        // null.
        contactInfo ?: let {
            updateFunctionalButtons(isInternal)
            updateEnterInternalNumberViewVisibility(isInternal)

        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Only request 2445 with returned data is handled. A number with no stored contact still
        // re-renders, with a null contact.
        if (requestCode == 2445 && intent != null) {
            val number = intent.getStringExtra("com.vrmessaging.vrapp.USER_PHONE_NUMBER")
            if (number != null) {
                val contact = StorageService.getContactNumber(number)?.firstContact

                updateView(contact, contactInfo, zangiRecentGroup, recentGroupList, true)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The contact is re-read from storage by identifier, while the rest is deserialized.
        // Mismatched types become null through as?. The values are copied into
        // ContactsManagerHelper before fillData runs.
        if (savedInstanceState != null){
            val number = savedInstanceState.getString("zangiContactFromBundle")
            number?.let {
                zangiContact = StorageService.getContactByIdentifire(number)
            }
            zangiRecentGroup = savedInstanceState.getSerializable("zangiRecentGroupFromBundle") as? ZangiRecentGroup
            currentConversation = savedInstanceState.getSerializable("currentConversationFromBundle") as? Conversation
            isRecentInfo = savedInstanceState.getBoolean("isRecentInfoFromBundle")
            contactInfo = savedInstanceState.getSerializable("contactInfoFromBundle") as? ModelForContactInfoFragment?

            ContactsManagerHelper.zangiCurrentContact = zangiContact
            ContactsManagerHelper.zangiRecentGroup = zangiRecentGroup
            ContactsManagerHelper.currentConversation = currentConversation
            ContactsManagerHelper.recentInfo = isRecentInfo
            ContactsManagerHelper.contactInfo = contactInfo

            fillData()
        }
        currentConversation?.let {
            // The hosting activity is closed when the conversation JID contains this number, with
            // or without a leading plus.
            if (it.conversationJid?.contains("12025550100") == true || it.conversationJid?.contains("+12025550100") == true) {
                activity?.finish()
            }
        }

        // The avatar is loaded only when no bitmap is held yet.
        if(avatarBitmap == null){
            configureAvatarAsync()
        }

        // Keeps the soft keyboard hidden when the screen opens.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
    }


    // Only enter transitions get an animator; exit transitions get none here.
    override fun onCreateAnimator(transit: Int, enter: Boolean, nextAnim: Int): Animator? {
        return if (enter) {
            parentLayoutV?.setLayerType(View.LAYER_TYPE_HARDWARE, null)
            var animator= ValueAnimator.ofFloat(0.0f,1.0f)
            // Lazy, so the offset difference is computed on first use during the animation rather
            // than when the animator is created.
            val deltaCollapsingOffset = lazy { COLLAPSING_TOOLAR_OFFSET_START - COLLAPSING_TOOLAR_OFFSET_END }

            val isConversation = currentConversation != null

            animator.duration = ANIM_DURATION
            animator.addUpdateListener{ valueAnimator ->
                onCreateAnimatorUpdate(isConversation, this, deltaCollapsingOffset, valueAnimator)
            }
            animator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(p0: Animator) {}

                override fun onAnimationEnd(p0: Animator) {
                    // Hardware layers are dropped once the enter animation ends so they do not
                    // keep holding layer memory.
                    contactImage?.setLayerType(View.LAYER_TYPE_NONE, null)
                    parentLayoutV?.setLayerType(View.LAYER_TYPE_NONE, null)
                }

                override fun onAnimationCancel(p0: Animator) {}

                override fun onAnimationRepeat(p0: Animator) {}
            })
            animator
        }else{
            null
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Cleared first so items from an earlier inflation are not duplicated.
        menu.clear()

        val viewMenu = ResourceLayouts.contact_info_page
        inflater.inflate(viewMenu, menu)

        // Kept so updateOptionsMenu can change items later.
        this.menu = menu
        updateOptionsMenu()

        super.onCreateOptionsMenu(menu, inflater)
    }

}
