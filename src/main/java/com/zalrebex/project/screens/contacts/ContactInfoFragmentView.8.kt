package com.zalrebex.project.screens.contacts

import android.app.Dialog
import android.content.Intent
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ScrollView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.adapter.InfoNumberAdapter
import com.zalrebex.project.core.UserLastActivity.LastActivity
import com.zalrebex.project.core.UserLastActivity.LastActivityModel
import com.zalrebex.project.core.dataaccess.dao.MessageDao
import com.zalrebex.project.core.dp
import com.zalrebex.project.core.getTextWithoutDividerIfNeeded
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.services.BadgeManager
import com.zalrebex.project.core.services.impl.MessagingService
import com.zalrebex.project.core.services.impl.StorageService
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl
import com.zalrebex.project.core.setTextWithDividerIfNeeded
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.core.utils.ZangiPermissionUtils
import com.zalrebex.project.core.utils.mainThread
import com.zalrebex.project.items.ILoadingView
import com.zalrebex.project.items.InfoAdditionalItem
import com.zalrebex.project.managers.InviteController
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ClearChatManager
import com.zalrebex.project.screens.ProfileImageActivity
import com.zalrebex.project.screens.interfaces.ContactInfoFragmentInt
import com.zalrebex.project.screens.shared.media.SharedMediaActivity
import com.zalrebex.project.screens.ui.ZangiNumberDialogUI
import com.google.android.material.appbar.AppBarLayout
import java.io.File
import java.lang.ref.WeakReference
import java.util.ArrayList

class ContactInfoFragmentView : BaseScreen(), ContactInfoFragmentInt, InfoNumberAdapter.InfoNumberAdapterDelegate, AlertScreen.ALertScreenDelegate, LastActivityModel, EnterIdNumberView.EnterInternalNumberViewDelegate {
    companion object {
        var sInstance = WeakReference<ContactInfoFragmentView>(null)
    }

    var zangiContact: Contact? = null
    var conversationJid: String? = null
    private var inviteToZangiLayout: InfoAdditionalItem? = null
    private var callButtonLayout: Button? = null
    private var zangiOutButtonLayout: Button? = null
    private var notificationPreviewLayout: InfoAdditionalItem? = null
    private var numbersInfoList: ScrollView? = null
    var makeChatVisibleLayout: InfoAdditionalItem? = null
    private var afterSharedMedia = false
    private var appBarLayout: AppBarLayout? = null
    var enterIdNumberView: EnterIdNumberView? = null

    /**
     * Clears the chat locally in a fixed order: delete the messages, bump the conversation date,
     * drop its last message, then recount badges so the badge no longer counts the deleted
     * messages.
     */
    private fun onDeleteChatButtonClick(conversation: Conversation, sendMessage: Boolean) {
        val allMessages = MessageDao.getAllMessages(conversation.conversationJid)
        StorageService.deleteMessagesAsync(allMessages)
        conversation.lastUpdateDate = MessagingService.timeForMessage()
        StorageService.setConversationLastMessage(conversation, null, null)
        BadgeManager.calculateMessageBadges()
        val intent = Intent()
        intent.putExtra("com.vrmessaging.vrapp.c_jid", conversation.conversationJid)
        // Observers find the changed conversation by its jid under this extra key.
        NotificationCenter.postNotificationName(NotificationCenter.NotificationType.CONVERSATION_CHANGED, intent)
        // The peer is told to clear its copy only when sendMessage is true; the toast below
        // reflects which case happened.
        if (sendMessage) {
            MessagingService.sendClearChatMessage(conversation.conversationJid)
        }
        ClearChatManager.showToastMessageForClearChat(context!!, conversation, sendMessage)
    }

    private fun onInviteToZangiClick(view: ILoadingView) {
        val phoneNumbers = getFullNumbersFromContactNumbers()
        val emails = getEmailsFromContactNumbers()
        InviteController.showInviteShareMessage(phoneNumbers, emails, true, this, view)
    }

    /**
     * The number list is built on the calling thread; only the view changes run on the main
     * thread.
     */
    private fun onlineStatusFunctionality(lastSeenList: ArrayList<LastActivity>) {
        val number = getNumberList()
        mainThread {
            if (number.isEmpty()) {
                numbersInfoList?.visibility = View.GONE
            } else if (number.size == 1 && lastSeenList.isNotEmpty()) {
                val lastActivity = lastSeenList[0]
                setLastSeen(lastActivity.onlineStatus, lastActivity.isOnline, lastActivity.fullNumber)
            } else {
                numbersInfoList?.visibility = View.VISIBLE
            }
        }
    }

    private fun openChatBackgroundGallery() {
        // The screen opens either at once when result is true or from the callback once permission
        // is granted; a denial opens nothing.
        val result = ZangiPermissionUtils.hasPermission(activity, 1007, true) { permissions: ArrayList<String>, granted: Boolean ->
            if (granted) {
                _openScreenChooseBackground()
            }
        }
        if (result) {
            _openScreenChooseBackground()
        }
    }

    /**
     * Moves the app bar up by COLLAPSING_TOOLAR_OFFSET_END; the casts throw if the bar is not
     * inside a CoordinatorLayout with the default behavior.
     */
    private fun openCordinatorLayout() {
        (appBarLayout?.layoutParams as CoordinatorLayout.LayoutParams).behavior?.let {
            (it as AppBarLayout.Behavior).setTopAndBottomOffset(-COLLAPSING_TOOLAR_OFFSET_END)
        }
    }

    private fun openDialog(cvcbe: CallVideoChatButtonsEnum, dialogCallBack: () -> Unit) {
        val zangiNumberDialogUI = ZangiNumberDialogUI((context ?: MainApplication.mainContext)!!)
        // With no match, callTextView keeps its existing text.
        val strRes = when(cvcbe) {
            CallVideoChatButtonsEnum.CALL -> R.string.titel_call
            CallVideoChatButtonsEnum.VIDEO -> R.string.answer_video
            CallVideoChatButtonsEnum.CHAT -> R.string.message_from_message
            else -> null
        }
        strRes?.let {
            zangiNumberDialogUI.callTextView.text = context?.getResources()?.getString(it)
        }
        val dialog = Dialog(context!!, R.style.CustomDialog)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.setContentView(zangiNumberDialogUI, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 380.dp))
        dialog.setCancelable(true)
        zangiNumberDialogUI.getCancelTextView().setOnClickListener { v -> dialog.dismiss() }
        // The invite reuses inviteToZangiLayout as its loading view, and the dialog stays open.
        zangiNumberDialogUI.sendConnectionLinkTextView.setOnClickListener {
            onInviteToZangiClick(inviteToZangiLayout!!)
        }

        zangiNumberDialogUI.callTextView.setOnClickListener {
            // The dialog is dismissed before saving, so dialogCallBack runs after it has closed.
            dialog.dismiss()
            val model = InfoNumberModel()
            // The typed number, with dividers stripped, serves as both the full and the local
            // number, and is marked as an internal ID number.
            model.fullNumber = zangiNumberDialogUI.fillOutEditText.getTextWithoutDividerIfNeeded().toString()
            model.number = zangiNumberDialogUI.fillOutEditText.getTextWithoutDividerIfNeeded().toString()
            model.isInternal = true
            model.isIdNumber = true

            // The ID entry view is kept in step with what was saved from the dialog.
            enterIdNumberView?.numberEditText?.setTextWithDividerIfNeeded(model.number)
            onIdNumberSaveClick(model) { dialogCallBack() }
        }
        dialog.show()
    }

    private fun openProfileImageActivityForZangiContact(conversation: Conversation) {
        val pat = ZangiProfileServiceImpl.getInstance().getProfileAvatarDir(conversation.conversationJid)
        val file = File(pat)
        // Without a non-empty avatar file on disk, nothing opens.
        if (!file.exists() || file.length() <= 0) {
            return
        }
        val intent = Intent(getActivity(), ProfileImageActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra("HAS_DELETE_BUTTON_AND_TAKE_PHOTO_BUTTON", true)
        intent.putExtra("FiledUid", zangiContact?.ppUriSuffix)
        startActivity(intent)
    }

    private fun openProfileImageActivityForNotAddedZangiContact() {
        val pat = ZangiProfileServiceImpl.getInstance().getProfileAvatarDir(zangiContact?.ppUriSuffix)
        val file = File(pat)
        if (!file.exists() || file.length() <= 0) {
            return
        }
        val intent = Intent(getActivity(), ProfileImageActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra("HAS_DELETE_BUTTON_AND_TAKE_PHOTO_BUTTON", true)
        intent.putExtra("FiledUid", zangiContact?.ppUriSuffix)
        startActivity(intent)
    }

    private fun openProfileImageActivityForNativeContact() {
        val profileImagePath = zangiContact?.avatarUri?.path.let {
            ZangiProfileServiceImpl.getInstance().getProfileNativeContactAvatarDir(it ?: "")
        }
        val profiFile = File(profileImagePath)
        if (!profiFile.exists() || profiFile.length() <= 0) {
            return
        }
        val intent = Intent(getActivity(), ProfileImageActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra("HAS_DELETE_BUTTON_AND_TAKE_PHOTO_BUTTON", true)
        // The activity starts only when a bitmap can be loaded; the bitmap travels inside the
        // intent extras.
        zangiContact?.getAvatar(CONTACT_IMAGE_HEIGHT)?.let { bitmap ->
            intent.putExtra("PROFILE_IMAGE_NATIVE_CONTACT_BITMAP", bitmap)
            intent.putExtra("PROFILE_IMAGE_NATIVE_CONTACT_PAT", profileImagePath)
            intent.putExtra("FiledUid", zangiContact?.getPpUriSuffix())
            startActivity(intent)
        }
    }

    private fun openSharedMedia() {
        val zipCode = ZangiEngineUtils.getZipCode()
        val contact = zangiContact ?: return
        val userPhoneNumbers = ArrayList<String>()
        for (a in 0 until contact.contactNumbers.size) {
            userPhoneNumbers.add(zangiContact!!.contactNumbers[a].number)
        }

        // Numbers that cannot be converted to E.164 without a plus are dropped, so the array can
        // be shorter than the contact's number list.
        val e164Convertedphone = userPhoneNumbers.mapNotNull {
            ZangiEngineUtils.getE164WithoutPlus(it, zipCode, false)
        }.toTypedArray()

        val intent = Intent(activity, SharedMediaActivity::class.java)
        intent.putExtra(Constants.USER_PHONE_NUMBER_FOR_MEDIA, e164Convertedphone)
        startActivity(intent)
        // Set after launching, so later code can tell that the screen is returning from shared
        // media.
        afterSharedMedia = true
    }

    private fun refreshCallButtons(isContact: Boolean) {
        if (isHaveShortNumber() && isContact) {
            val numbers = zangiContact?.contactNumbers
            // A contact with only short numbers and no number list keeps just the call button enabled
            if (numbers == null || numbers.isEmpty()) {
                setCallButtonEneble(false)
                callButtonLayout?.isEnabled = true
                return
            }
        }
        // Call buttons stay enabled for everyone unless contacts are sent to the server, in which
        // case only saved contacts get them.
        setCallButtonEneble(!Constants.IS_CONTACTS_SEND_TO_SERVER || isContact)
        // The out-call button needs a short or long number, a user without an email and a contact
        // allowed for out calls.
        zangiOutButtonLayout?.isEnabled = (this.isHaveShortNumber() || this.isHaveLongNumber()) && !AppUserManager.isHaveEmail && isContactEnableFromOutCall()
    }

    private fun updateVisibilityOnResume() {
        val conversation = StorageService.getConversationItemByChat(conversationJid)
        // The status is posted even when no conversation exists for the jid, in which case it is
        // null.
        NotificationCenter.postNotificationName(NotificationCenter.NotificationType.CONVERSATION_VISIBILITY_CHANGE, conversation?.visibilityStatus)
        makeChatVisibleLayout?.setNewTitle(context?.getString(getConversationVisibilityTextResource()))
    }

    /**
     * A weak reference, so the static holder never keeps a destroyed screen alive.
     */
    private fun storeInstance() {
        sInstance = WeakReference(this)
    }
}
