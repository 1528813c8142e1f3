package com.zalrebex.project.screens.contacts

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.MainApplication
import com.zalrebex.project.adapter.InfoNumberAdapter
import com.zalrebex.project.call.CallHelper
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.Requests.CheckNumbersRequest
import com.zalrebex.project.core.UserLastActivity.LastActivity
import com.zalrebex.project.core.UserLastActivity.LastActivityManager
import com.zalrebex.project.core.UserLastActivity.LastActivityModel
import com.zalrebex.project.core.managers.ContactsNativeManager
import com.zalrebex.project.core.model.ModelForContactInfoFragment
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.recent.ZangiRecentGroup
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.services.impl.BlockContactServiceImpl
import com.zalrebex.project.core.services.impl.ContactsManager
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.core.services.impl.ZangiMuteService
import com.zalrebex.project.core.services.impl.ZangiNetworkService
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.mainThread
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.items.InfoAdditionalItem
import com.zalrebex.project.managers.ContactsManagerHelper
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.interfaces.ContactInfoFragmentInt
import com.zalrebex.project.utils.AlertDialogUtils
import java.lang.ref.WeakReference
import resources.IdRes
import resources.ResourceStrings

class ContactInfoFragmentView : BaseScreen(), ContactInfoFragmentInt, InfoNumberAdapter.InfoNumberAdapterDelegate, AlertScreen.ALertScreenDelegate, LastActivityModel, EnterIdNumberView.EnterInternalNumberViewDelegate {

    var currentConversation: Conversation? = null
    private var zangiRecentGroup: ZangiRecentGroup? = null
    internal var zangiContact: Contact? = null
    private var contactForCheck: Contact? = null
    private var recentGroupList: List<ZangiRecentGroup>? = null
    private var isRecentInfo: Boolean = false
    private var contactInfo: ModelForContactInfoFragment? = null
    private var sharedMediaLayout: InfoAdditionalItem? = null
    private var updateConversationVisibilityText: Boolean = false
    private var isViewCreated: Boolean = false
    private var infoNumbersRecyclerView: RecyclerView? = null
    private var isContactInfoUpdate = false
    var afterSharedMedia: Boolean = false
    internal var blockContactLayout: LinearLayout? = null
    internal var enterIdNumberView: EnterIdNumberView? = null

    override fun onDestroyView() {
        super.onDestroyView()
        ContactsManagerHelper.setBitmap(null)
        // The static handle is cleared so it never points at a fragment whose view is gone.
        sInstance = WeakReference(null)
        ZangiMuteService.getInstance().stopMuteCheckTimer()
        unRegisterBroadcastReceivers()
    }

    override fun setIsContactInfoUpdate(isContactInfoUpdate: Boolean) {
        this.isContactInfoUpdate = isContactInfoUpdate
    }

    override fun onEditIdNumberClick(model: InfoNumberModel, completition: (Boolean) -> Boolean) {
        onIdNumberSaveClick(model, completition)
        scrollToTop()
    }

    override fun onIdNumberSaveClick(model: InfoNumberModel, completition: (Boolean) -> Boolean) {
        if (model.fullNumber != null && model.fullNumber != "") {
            // Nothing to save when the edited number is the same as the old one
            if (model.oldFullNumber != null) {
                // The edited number is normalized before comparing, and the old number may be
                // stored with or without "+", so both forms count as unchanged.
                val editNumber = ZangiEngineUtils.getE164WithoutPlus(model.fullNumber ?: "", ZangiEngineUtils.getZipCode(), false) ?: model.fullNumber ?: ""
                if (editNumber == model.oldFullNumber || editNumber == "+" + model.oldFullNumber) {
                    completition(true)
                    return
                }
            }

            val list = ArrayList<String>()
            val contactsManager = ContactsManager
            // Dummy numbers go to the server as typed. Any other number not starting with "0" gets
            // all "+" stripped and a single one prepended, so it parses as international:
            // "37491123456" becomes "+37491123456". Numbers starting with "0" are parsed locally
            // with the zip code.
            val number = if (contactsManager.isDummyNumber(model.fullNumber!!)) model.fullNumber!! else ZangiEngineUtils.getE164WithoutPlus((if (!model.fullNumber!!.startsWith("0")) "+" + model.fullNumber!!.replace("+", "") else model.fullNumber!!), ZangiEngineUtils.getZipCode(), false) ?: model.fullNumber!!
            list.add(number)
            // Every outcome reaches completition on the main thread. A null response or a failed
            // number check reports false.
            CheckNumbersRequest(list, ArrayList()).sendRequestAsync { response, exception, code ->
                if (response != null) {
                    if (checkNumberRequestResponse(response)) {
                        // The server is updated only after the number check passes. The old number
                        // is passed along with the new one.
                        contactsManager.createIdNumberAndSendServer(zangiContact?.identifire, list, model.oldFullNumber) { success ->
                            mainThread {
                                completition(success)
                            }
                        }
                    } else {
                        mainThread {
                            completition(false)
                        }
                    }
                } else {
                    mainThread {
                        completition(false)
                    }
                }
            }
        } else {
            // An empty number removes the old id number from the contact
            val number = zangiContact?.idNumbers
            if (number != null && number.size > 0) {
                for (contactNumber in number) {
                    if (contactNumber.fullNumber == model.oldFullNumber) {
                        // For an internal contact with a single number, the whole native contact
                        // is deleted instead of just the id number.
                        if (zangiContact?.isInternal == true && (zangiContact?.contactNumbers?.size ?: 0) == 1) {
                            ContactsNativeManager.deleteCNContactByIdentifire(zangiContact!!.identifire, true) { }
                        } else {
                            val list = ArrayList<String>()
                            list.add(contactNumber.fullNumber!!)
                            ContactsManager.deleteIdNumber(zangiContact?.identifire, list) { success ->
                                mainThread {
                                    completition(success)
                                }
                            }
                        }
                    }
                }
            } else {
                // With no id numbers there is nothing to remove, so this reports false right away
                // on the calling thread.
                completition(false)
            }
        }
    }

    override fun onInternalTextEditGotFocuse() {
        infoNumbersRecyclerView?.scrollBy(0, getDp(300))
    }

    override fun onItemClicked(model: InfoNumberModel?, view: View?) {
        val isShortNumber = ZangiEngineUtils.isShortNumber(model?.number)
        val num = ZangiEngineUtils.getE164WithoutPlus(model?.number, ZangiEngineUtils.getZipCode(), true)
        val blockedNumber = BlockContactServiceImpl.getInstance().getZangiBlockNumber(num)
        // A blocked number makes the click do nothing.
        if (blockedNumber != null) {
            return
        } else if (isShortNumber) {
            // Short numbers skip the internal and normalization checks below.
            CallHelper.makeCall(getActivity(), model?.number, num, model?.email ?: null, true)
        } else {
            // Rows always start an audio call, never a video one.
            CallHelper.callVideo(false)
            if (model?.isInternal == true) {
                CallHelper._makeCall(getActivity(), model.number, model.email)
            } else if (num == null) {
                view?.background = null
                return
            }
            // Internal calls also reach this line, so the tapped raw number is always saved here.
            ZangiConfigurationService.putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", model?.number ?: null, true)
        }
    }

    override fun onItemEditMode() {
        scrollToTop()
    }

    override fun onItemLongCkicked(model: InfoNumberModel?) {
        if (model == null || model.number == null) {
            return
        }
        val emailOrPhoneNumber: String?
        val builder = AlertDialogUtils.getAlertDialog(getContext())
        builder.setCancelable(true)
        if (TextUtils.isEmpty(model.email)) {
            emailOrPhoneNumber = model.number
        } else {
            // When an email is present, it is shown and copied if contacts go to the server or the
            // number is empty. Otherwise the number is used.
            emailOrPhoneNumber = if (Constants.IS_CONTACTS_SEND_TO_SERVER || model.number == "" || model.number == null) {
                model.email
            } else {
                model.number
            }
        }

        builder.setTitle(emailOrPhoneNumber)
        builder.setItems(arrayOf(
                getContext()!!.getString(ResourceStrings.copy_title_message)
        )) { _, _ ->
            val clipboard: ClipboardManager = MainApplication.context?.getSystemService(Activity.CLIPBOARD_SERVICE) as ClipboardManager

            val clip = ClipData.newPlainText("Contact", emailOrPhoneNumber ?: "")
            clipboard.setPrimaryClip(clip)
        }

        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()
        // Sized after show() so the width applies to the dialog window once it exists.
        dialog.window!!.setLayout(AlertDialogUtils.getAlertSize(), LinearLayout.LayoutParams.WRAP_CONTENT)
        AlertDialogUtils.setCurrentDialog(dialog)
    }

    override fun onItemMoreClicked(model: InfoNumberModel?) {
        if (ZangiNetworkService.isOnline()) {
            AlertDialogUtils.showRatesInfoDialog(getActivity(), this, model?.number, model?.email)
        } else {
            showCustomToast(getContext(), ResourceStrings.not_connected)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == IdRes.edit_contact_button) {
            // When contacts are sent to the server, editing opens the native editor by identifier.
            // It falls back to contactForCheck when there is no zangiContact.
            if (Constants.IS_CONTACTS_SEND_TO_SERVER) {
                if (zangiContact != null) {
                    editInNative(zangiContact!!.identifire.toLong())
                } else if (getContactForCheck() != null) {
                    editInNative(getContactForCheck()!!.identifire.toLong())
                }
            } else {
                editContact()
            }
        } else if (id == IdRes.recent_add_contact_button) {
            // The menu item toggles: if the block row's title reads "block contact",
            // showAlert(false) runs, otherwise showAlert(true). Neither runs while the activity is
            // finishing.
            val title = if (blockContactLayout != null) getTitleText(blockContactLayout!!) else null
            if (title == activity?.getString(ResourceStrings.block_contact)) {
                if (activity != null && !activity!!.isFinishing) showAlert(false)
            } else {
                if (activity != null && !activity!!.isFinishing) showAlert(true)
            }
        } else if (id == android.R.id.home) {
            // The keyboard is hidden before leaving the page.
            hideKeyPad(enterIdNumberView?.numberEditText)
            activity!!.onBackPressed()
        }
        // super is always called, even when an item was handled above.
        return super.onOptionsItemSelected(item)
    }

    override fun onReciveStatus(activities: ArrayList<LastActivity>) {
        // Status callbacks can arrive after the fragment is detached; those are ignored.
        if (this.isAdded) {
            onlineStatusFunctionality(activities)
        }
    }

    override fun onResume() {
        super.onResume()
        // These flags are one-shot. Each is cleared before its work so a later resume does not
        // repeat it.
        if (afterSharedMedia) {
            afterSharedMedia = false
            GetSharedMediaFilesCountAsync(WeakReference(sharedMediaLayout)).execute(zangiContact)
        }
        if (updateConversationVisibilityText) {
            updateConversationVisibilityText = false
            // The conversation UI refresh is deferred by 500 ms.
            MainApplication.mainHandler.postDelayed({
                ConversationManager.sharedIntance().updateConversationUIInfoIfNeeded(currentConversation)
            }, 500)
        }
        getUserProfile()
        updateOptionsMenu()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The contact is saved only by identifier; the other fields are serialized whole.
        if (zangiContact != null) {
            outState.putString("zangiContactFromBundle", zangiContact!!.identifire)
        }
        if (zangiRecentGroup != null) {
            outState.putSerializable("zangiRecentGroupFromBundle", zangiRecentGroup)
        }
        if (currentConversation != null) {
            outState.putSerializable("currentConversationFromBundle", currentConversation)
        }
        outState.putBoolean("isRecentInfoFromBundle", isRecentInfo)
        if (contactInfo != null) {
            outState.putSerializable("contactInfoFromBundle", contactInfo)
        }
    }

    override fun onStart() {
        super.onStart()
        // Reset on every start so the flag never carries over from an earlier visit.
        ConversationManager.setCreateGroupFromContactInfoPage(false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The mute timer and broadcast receivers started here are stopped and unregistered in
        // onDestroyView.
        ZangiMuteService.getInstance().startMuteCheckTimer(currentConversation)
        registerBroadcastReceivers()
        isViewCreated = true
        LastActivityManager.addModel(this)
        updateView(zangiContact, contactInfo, zangiRecentGroup, recentGroupList, false)
    }

    companion object {
        /**
         * Held weakly so this static field does not keep the fragment alive.
         */
        var sInstance = WeakReference<ContactInfoFragmentView?>(null)
    }
}
