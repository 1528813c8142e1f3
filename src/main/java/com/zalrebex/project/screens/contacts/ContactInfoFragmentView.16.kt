package com.zalrebex.project.screens.contacts

import android.app.Activity
import android.content.DialogInterface
import android.graphics.Bitmap
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.adapter.InfoNumberAdapter
import com.zalrebex.project.adapter.RecentInfoAdapter
import com.zalrebex.project.core.UserLastActivity.LastActivityModel
import com.zalrebex.project.core.dataaccess.dao.ContactNumberDao
import com.zalrebex.project.core.managers.StealthManager
import com.zalrebex.project.core.model.ModelForContactInfoFragment
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.recent.ZangiRecent
import com.zalrebex.project.core.model.recent.ZangiRecentGroup
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.services.impl.StorageService
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.core.utils.asyncThread
import com.zalrebex.project.core.show
import com.zalrebex.project.core.hide
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.setDefaultSelectableBackground
import com.zalrebex.project.core.setHorizontalPaddings
import com.zalrebex.project.core.setVerticalPaddings
import com.zalrebex.project.items.InfoAdditionalItem
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.interfaces.ContactInfoFragmentInt
import com.zalrebex.project.utils.AlertDialogUtils
import com.zalrebex.project.utils.DateTimeUtils
import res.IdRes
import res.LayoutRes
import res.ResourceStrings
import java.lang.ref.WeakReference

class ContactInfoFragmentView : BaseScreen(), ContactInfoFragmentInt, InfoNumberAdapter.InfoNumberAdapterDelegate,
    AlertScreen.ALertScreenDelegate, LastActivityModel, EnterIdNumberView.EnterInternalNumberViewDelegate {
    private var premiumAccountTextView: TextView? = null

    internal var infoNumberAdapter: InfoNumberAdapter? = null
    private var recentAdapter: RecentInfoAdapter? = null

    private var muteConversation: Conversation? = null

    private var isViewCreated: Boolean = false

    private var recentCallsList: ArrayList<ZangiRecent>? = null

    private var screenShotLayoutLayout: InfoAdditionalItem? = null

    private var isAvatarImage = true

    private var contactForCheck: Contact? = null

    private var isContactEdited: Boolean = false

    private var notificationDivider: View? = null

    private var notificationLayout: InfoAdditionalItem? = null

    private var recentListDivider: View? = null

    private var recentOutgoingDate: TextView? = null

    private var recentRecycleView: RecyclerView? = null

    private var sharedMediaLayout: InfoAdditionalItem? = null

    private var stealthModeLayout: InfoAdditionalItem? = null

    internal var zangiContact: Contact? = null

    private var zangiRecentGroup: ZangiRecentGroup? = null

    private var currentConversation: Conversation? = null

    private var isRecentInfo: Boolean = false

    private var contactInfo: ModelForContactInfoFragment? = null

    private var avatarBitmap: Bitmap? = null

    fun showClearChatDialog(activity: Activity?) {
        activity ?: return
        // This stays null unless the conversation came from the contact-number fallback, and only
        // then is it passed to the Yes handler.
        var conversationByContactNumber: Conversation? = null
        // Without a known conversation, fall back to the first conversation of the contact's first number
        val conversation = currentConversation ?: muteConversation
            ?: (zangiContact?.contactNumbers?.takeIf { it.isNotEmpty() })
                ?.let { zangiContact?.contactNumbers?.get(0)?.conversations?.takeIf { it.isNotEmpty() }?.firstOrNull().also { found -> conversationByContactNumber = found } }
        // No dialog is shown when no conversation could be found.
        conversation ?: return

        val conversationName = conversation.contactNumber?.displayName
        val builder = AlertDialogUtils.getAlertDialog(activity)
        val view = activity.layoutInflater.inflate(LayoutRes.custom_clear_chat_dialog_layout, null)
        builder.setView(view)

        val dialogTitle = view.findViewById<TextView>(IdRes.title_id)
        val dialogNoButton = view.findViewById<TextView>(IdRes.cancel_btn)
        val dialogYesButton = view.findViewById<TextView>(IdRes.delete_btn)
        val deleteAlsoCheckbox = view.findViewById<CheckBox>(IdRes.delete_message_everywhere_check_box)

        dialogTitle.text = String.format(context!!.getString(ResourceStrings.are_you_sure_you_want_to_permanently_clear_history_text), conversationName)
        deleteAlsoCheckbox.text = String.format(context!!.getString(ResourceStrings.permanently_delete_also_text), conversationName)

        val dialog = builder.create()
        dialog.show()

        dialogNoButton.setOnClickListener { v -> showClearChatDialogLambda111(dialog, v) }

        dialogYesButton.setOnClickListener { v ->
            showClearChatDialogLambda112(dialog, conversationByContactNumber, this, deleteAlsoCheckbox, v)
        }
    }

    fun updateScreenShotLayoutState() {
        val activeConversation = currentConversation ?: muteConversation
        // With Kotlin precedence this reads as a non-null conversation with stealth mode or
        // prevent-capture mode on. Either one shows "on".
        if ((activeConversation != null && activeConversation.isStealthModeOn())
            || (activeConversation != null)
            && activeConversation.isPreventCaptureModeOn
        ) {
            screenShotLayoutLayout?.setDescription(resources.getString(ResourceStrings.on))
        } else {
            screenShotLayoutLayout?.setDescription(resources.getString(ResourceStrings.off))
        }
    }

    fun updateStealtLayoutState() {
        // Same fallback order as the clear-chat dialog, ending at the first conversation of the
        // contact's first number.
        val activeConversation = currentConversation ?: muteConversation
            ?: zangiContact?.contactNumbers?.takeIf { it.isNotEmpty() }?.let { zangiContact?.contactNumbers?.get(0)?.conversations?.takeIf { it.isNotEmpty() }?.firstOrNull() }

        if (activeConversation != null && activeConversation.isStealthModeOn()) {
            // While stealth mode is on, the row shows the remaining active time instead of "on".
            stealthModeLayout?.setDescription(StealthManager.getCurrentActiveTimeText(activeConversation))
        } else {
            stealthModeLayout?.setDescription(resources.getString(ResourceStrings.off))
        }
    }

    override fun updateView(
        contact: Contact?,
        contactInfo: ModelForContactInfoFragment?,
        zangiRecentGroup: ZangiRecentGroup?,
        zangiRecentGroupList: List<ZangiRecentGroup>?,
        isLoadAsync: Boolean,
    ) {
        // Nothing is drawn before the view exists or when all three sources are null, so the
        // fields below keep their previous values.
        if (activity == null && !this.isAdded) {
            return
        } else if (!isViewCreated) {
            return
        } else if (contact == null && contactInfo == null && zangiRecentGroup == null) {
            return
        }

        this.zangiContact = contact
        this.zangiRecentGroup = zangiRecentGroup
        this.contactInfo = contactInfo

        // This runs once per edit: the cached contact is dropped, the menu is rebuilt, and the
        // flag is cleared.
        if (isContactEdited) {
            contactForCheck = null
            updateOptionsMenu()
            isContactEdited = false
        }
        // A recent group with no contact fills the recent data first, then the contact fields. A
        // contact with zero numbers also takes the recent data before its own fields.
        if (zangiContact == null && this.zangiRecentGroup != null) {
            updateViaRecent()
            updateViaZangiContact()
        } else if (zangiContact == null && contactInfo != null) {
            updateViaContactInfo()
        } else {
            if (zangiContact != null && zangiContact!!.contactNumbers?.size == 0) {
                if (this.zangiRecentGroup != null) {
                    updateViaRecent()
                }
            }
            updateViaZangiContact()
        }
        if (isRecentInfo) {
            updateRecentCallList()
            recentAdapter?.update(recentCallsList!!)
            // The recent section is shown only when there are calls and a recent group to date
            // them. Its height is recomputed after it becomes visible.
            if (recentCallsList == null || recentCallsList!!.isEmpty()) {
                recentOutgoingDate?.hide()
                recentListDivider?.hide()
                recentRecycleView?.hide()
            } else if (this.zangiRecentGroup != null) {
                recentOutgoingDate?.show()
                recentListDivider?.show()
                recentRecycleView?.show()
                calculateAndSetRecentCallRecyclerHeight()
                recentOutgoingDate?.text =
                    DateTimeUtils.getDateWithMonthNameForRecentInfo(this.zangiRecentGroup!!.date)
            }
        } else {
            recentRecycleView?.hide()
            recentListDivider?.hide()
            recentOutgoingDate?.hide()
        }
        // currentConversation wins. Otherwise the conversation is looked up by the recent group's
        // display number with the jid part and plus removed, and an empty number gives null.
        val conversation = currentConversation
            ?: if (!TextUtils.isEmpty(ZangiEngineUtils.getNumberFromJidWithoutPlus(this.zangiRecentGroup?.displayNumber))) {
                StorageService.getConversationItemByChat(ZangiEngineUtils.getNumberFromJidWithoutPlus(this.zangiRecentGroup?.displayNumber) ?: "")
            } else {
                null
            }
        // This must be set before updateStealtLayoutState and updateScreenShotLayoutState run
        // below, because both fall back to muteConversation when currentConversation is null.
        muteConversation = conversation

        if (conversation != null) {
            Thread {
                this.updateViewLambda93(null, conversation, this)
            }.start()

            val firstContact = ContactNumberDao.getContactNumber(conversation.conversationJid)?.firstContact
            if (firstContact != null) {
                val numbers = ArrayList<InfoNumberModel>()
                // Status is fetched and the current number highlighted only when the contact has
                // more than one number. Entries with neither number nor email are left out.
                for (number in firstContact.contactNumbers) {
                    val isCurrentNumber = (number.fullNumber == conversation.conversationJid)
                    if (firstContact.contactNumbers.size > 1) getStatus(number)
                    if (!number.number.isNullOrEmpty() || !number.email.isNullOrEmpty()) {
                        numbers.add(InfoNumberModel().also {
                            it.configure(number, false)
                            it.isHighlighted = isCurrentNumber && (firstContact.contactNumbers.size > 1)
                        })
                    }
                }
                infoNumberAdapter?.setItems(numbers)
            } else {
                // There is no contact for this jid, so the conversation's own number is preferred
                // over a storage lookup.
                val addressableNumbers =
                    if (currentConversation != null) currentConversation!!.contactNumber
                    else StorageService.getContactNumber(conversation.conversationJid)
                if (addressableNumbers == null) {
                    // With no stored number, a single internal row is built from the jid, so jid
                    // "123" is shown as "+123" with status "mobile".
                    InfoNumberModel().also {
                        it.number = "+" + conversation.conversationJid
                        it.idNumber = false
                        it.status = "mobile"
                        it.fullNumber = conversation.conversationJid
                        it.email = conversation.displayEmail
                        it.contactNumber = addressableNumbers
                        it.isHighlighted = false
                        it.isInternal = true
                        infoNumberAdapter?.setItem(it)
                    }
                } else {
                    addressableNumbers.isZangi()
                    // The email is filled only when missing: first from the conversation, then
                    // from the recent group, else an empty string.
                    if (TextUtils.isEmpty(addressableNumbers.getEmail())) {
                        addressableNumbers.email =
                            if (!TextUtils.isEmpty(conversation.displayEmail)) {
                                conversation.displayEmail
                            } else {
                                if (!TextUtils.isEmpty(this.zangiRecentGroup?.displayEmail)) this.zangiRecentGroup!!.displayEmail else ""
                            }
                    }
                    InfoNumberModel().also {
                        it.configure((addressableNumbers), false)
                        infoNumberAdapter?.setItem(it)
                    }
                }
            }
            // The notification row only makes sense for an existing conversation, so it is hidden
            // otherwise.
            notificationLayout?.show()
            notificationDivider?.show()
        } else {
            notificationLayout?.hide()
            notificationDivider?.hide()
        }
        updateStealtLayoutState()
        updateScreenShotLayoutState()
        if (zangiContact != null && zangiContact!!.getIdentifire() != "") {
            // Async loading fetches the avatar on a worker thread. The sync path reuses the cached
            // isAvatarImage and avatarBitmap.
            if (isLoadAsync) {
                Thread {
                    this.updateViewLambda96(this, contactInfo)
                }.start()
            } else {
                refreshContactAvatar(isAvatarImage, avatarBitmap)
            }
            // The WeakReference lets the layout be collected if the screen goes away before the
            // count returns.
            GetSharedMediaFilesCountAsync(WeakReference(sharedMediaLayout)).execute(zangiContact)
        } else if (zangiContact != null && zangiContact!!.getIdentifire() == "") {
            if (isLoadAsync) {
                Thread {
                    this.updateViewLambda99(this, contactInfo)
                }.start()
            } else {
                refreshContactAvatar(isAvatarImage, avatarBitmap)
            }
            GetSharedMediaFilesCountAsync(WeakReference(sharedMediaLayout)).execute(zangiContact)
        }

        muteConversation = conversation
        val premiumConversation = currentConversation ?: conversation
        val premiumNumber = ContactNumberDao.getContactNumber(premiumConversation?.conversationJid)
        if (premiumNumber != null) {
            premiumNumber.isPremium()
        } else {
            zangiContact?.isPremium()
        }

        // The premium label is always reset to empty, with no padding and no background.
        premiumAccountTextView?.text = ""
        premiumAccountTextView?.setHorizontalPaddings(0)
        premiumAccountTextView?.setVerticalPaddings(0)
        premiumAccountTextView?.background = null
    }

    private fun createCallButton(button: Button, action: Int, actionName: String): Button {
        // Fixed size: width COLL_BOTTOM_LENGTH, height 70dp.
        button.layoutParams = LinearLayout.LayoutParams(COLL_BOTTOM_LENGTH, 70.getDp())
        button.setDefaultSelectableBackground()
        // The drawable is loaded off the main thread, then posted back so the icon and text are
        // set together on the UI thread.
        asyncThread {
            val icon = ContextCompat.getDrawable(button.context, action)
            button.post {
                button.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null)
                button.text = actionName
            }
        }
        return button
    }

    private fun deleteContactLambda68(dialog: DialogInterface, which: Int) {
    }

}
