package com.zalrebex.project.screens.contacts

import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.adapter.InfoNumberAdapter
import com.zalrebex.project.adapter.NumbersBottomSheetAdapter
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.setDefaultSelectableBackground
import com.zalrebex.project.core.show
import com.zalrebex.project.core.UserLastActivity.LastActivityModel
import com.zalrebex.project.core.model.ModelForContactInfoFragment
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.model.recent.ZangiRecentGroup
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.services.impl.StorageService
import com.zalrebex.project.core.utils.asyncThread
import com.zalrebex.project.enums.ActionType
import com.zalrebex.project.managers.ContactsManagerHelper
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.WhiteListRequestCallBack
import com.zalrebex.project.screens.interfaces.ContactInfoFragmentInt
import com.zalrebex.project.screens.settings.conversationConfiguration.ConversationConfigurationFragment
import com.zalrebex.project.utils.AlertDialogUtils
import com.zalrebex.project.utils.ZProgressBar
import kotlinx.coroutines.runBlocking
import resources.ColorResources
import resources.DrawableResources
import resources.ResourceStrings
import java.lang.ref.WeakReference
import java.util.Locale

class ContactInfoFragmentView : BaseScreen(), ContactInfoFragmentInt,
        InfoNumberAdapter.InfoNumberAdapterDelegate, AlertScreen.ALertScreenDelegate, LastActivityModel,
        EnterIdNumberView.EnterInternalNumberViewDelegate {

    internal var conversationJid: String? = null
    internal var enterIdNumberView: EnterIdNumberView? = null
    private var enterInternalNumberBottomTextView: TextView? = null
    private var enterInternalNumberDevider: View? = null
    internal var infoNumberAdapter: InfoNumberAdapter? = null
    private var infoNumbersRecyclerView: RecyclerView? = null
    /**
     * Set whenever a contact change has been applied to this screen.
     */
    private var isContactEdited = false
    private var isViewCreated = false
    private var parentLayoutR: RelativeLayout? = null
    internal var parentLayoutV: LinearLayout? = null
    private var progressBar: ZProgressBar? = null
    private var progressLayout: RelativeLayout? = null
    /**
     * True after opening the conversation configuration screen, so the visibility label is
     * refreshed afterwards.
     */
    private var updateConversationVisibilityText = false
    private var isAvatarImage = true
    private val TEXT_SIZE_FUNCTIONAL_BUTTON: Float
    private val TEXT_SIZE_FUNCTIONAL_BUTTON_PROPERTY: Float
    private val CONTACT_TILE_AVATAR_SIZE: Int
    private var contactNameText: String? = null
    internal var zangiContact: Contact? = null
    private var zangiRecentGroup: ZangiRecentGroup? = null
    private var currentConversation: Conversation? = null
    private var contactInfo: ModelForContactInfoFragment? = null
    private var avatarBitmap: Bitmap? = null
    private var recentGroupList: List<ZangiRecentGroup>? = null

    /**
     * Builds the avatar on a plain background thread. The source is chosen in priority order: the
     * contact, then the recent group, then contactInfo. If all three are null, the previous avatar
     * fields are left unchanged.
     */
    private fun configureAvatarAsync() {
        Thread {
            if (context != null) {
                val contact = zangiContact
                if (contact != null) {
                    val contactAvatar = ContactsManagerHelper.getContactAvatar(contact, getCONTACT_IMAGE_HEIGHT(), CONTACT_TILE_AVATAR_SIZE)
                    avatarBitmap = contactAvatar.first
                    // A null "has image" flag from the helper counts as no real image, and a null
                    // name becomes an empty string.
                    isAvatarImage = contactAvatar.second ?: false
                    contactNameText = contactAvatar.third ?: ""
                } else {
                    val recentGroup = zangiRecentGroup
                    if (recentGroup != null) {
                        val contactAvatar = ContactsManagerHelper.getContactAvatar(recentGroup, getCONTACT_IMAGE_HEIGHT(), CONTACT_TILE_AVATAR_SIZE)
                        avatarBitmap = contactAvatar.first
                        isAvatarImage = contactAvatar.second ?: false
                        contactNameText = contactAvatar.third ?: ""
                    } else {
                        val info = contactInfo
                        if (info != null) {
                            val contactAvatar = ContactsManagerHelper.getContactAvatar(info, getCONTACT_IMAGE_HEIGHT(), CONTACT_TILE_AVATAR_SIZE)
                            avatarBitmap = contactAvatar.first
                            isAvatarImage = contactAvatar.second ?: false
                            contactNameText = contactAvatar.third ?: ""
                        }
                    }
                }
                if (activity != null) {
                    Handler(Looper.getMainLooper()).post {
                        // The view can be destroyed before this posted block runs, so the avatar
                        // is applied only while the view still exists and a bitmap was produced.
                        if (isViewCreated) {
                            val bitmap = avatarBitmap
                            if (bitmap != null) {
                                refreshContactAvatar(isAvatarImage, bitmap)
                            }
                        }
                    }
                }
            }
        }.start()
    }

    /**
     * Reacts to a contact change only if it concerns the shown contact. When no contact is shown,
     * every change goes through so the screen can pick up a newly matching contact.
     */
    internal fun contactListChanged(inIdentifier: String?) {
        if (zangiContact != null && zangiContact!!.identifire != inIdentifier) {
            return
        }

        // A shown contact with an empty identifier cannot be matched by id. The changed contact is
        // matched by shared numbers instead.
        if (zangiContact != null && zangiContact!!.identifire == "") {
            val contactByIdentifire = StorageService.getContactByIdentifire(inIdentifier)
            if (contactByIdentifire != null) {
                val numbersList = zangiContact!!.contactNumbers
                val contactNumbers = contactByIdentifire.contactNumbers
                var existsNumber = false
                for (number in numbersList) {
                    if (contactNumbers.contains(number)) {
                        existsNumber = true
                        break
                    }
                }

                // Only refresh when the changed contact shares a number with the shown one
                if (!existsNumber) {
                    return
                }
                isContactEdited = true

                // The conversation row is reloaded so the updated view reflects the stored state.
                currentConversation = StorageService.getConversationItemByChat(currentConversation?.conversationJid)
                updateView(contactByIdentifire, contactInfo, zangiRecentGroup, recentGroupList, true)
                ContactsManagerHelper.setZangiCurrentContact(contactByIdentifire)
            }
            // This path always returns here, whether or not a contact was found, so the avatar
            // reset below is skipped.
            return
        }

        // The cached avatar is cleared so the next update rebuilds it from the edited contact.
        avatarBitmap = null
        ContactsManagerHelper.setBitmap(null)
        val contactByIdentifire = StorageService.getContactByIdentifire(inIdentifier)
        if (contactByIdentifire != null) {
            isContactEdited = true
            var contact: Contact? = contactByIdentifire
            if (currentConversation != null) {
                var containsFound = false
                val conversationJid = currentConversation!!.conversationJid
                val displayEmail = currentConversation!!.displayEmail

                for (number in contactByIdentifire.contactNumbers) {
                    // A number matches on full number, or on email when the conversation has a
                    // non-empty email. An empty email must not match numbers without one.
                    if (conversationJid == number.fullNumber || (displayEmail != null && displayEmail != "" && displayEmail == number.email)) {
                        containsFound = true
                        break
                    }
                }
                // The conversation no longer belongs to this contact
                if (!containsFound) {
                    // The view falls back to the conversation's own data, and the contact is set
                    // to null so it is no longer treated as the current contact.
                    fillDataFromConversation()
                    contact = null
                }
            }

            updateView(contact, contactInfo, zangiRecentGroup, recentGroupList, true)
            ContactsManagerHelper.setZangiCurrentContact(contact)
        } else {
            // No stored contact has this identifier any more, so the screen is shown without a
            // contact.
            if (currentConversation != null) {
                fillDataFromConversation()
            }
            isContactEdited = true
            updateView(null, contactInfo, zangiRecentGroup, recentGroupList, true)
        }
    }

    private fun conversationVisibilityClick() {
        // runBlocking blocks the calling thread until the suspend checks return.
        if (runBlocking { conversationVisibilityClickIsEnable() }) {
            val conversationItem1 = StorageService.getConversationItemByChat(conversationJid)
            val passCode = runBlocking { conversationVisibilityClickPassCode() }
            // A missing passcode is passed as an empty string.
            ConversationManager.showEnterHideConversationPinDialog(context, passCode ?: "", { showForceKeypad(activity, it) }, conversationVisibilityClickHandler(conversationItem1, this))
        } else {
            // Marks that the visibility setting may change on the configuration screen, so its
            // text can be refreshed after returning.
            updateConversationVisibilityText = true
            val bundle = Bundle()
            bundle.putString("chat", conversationJid)
            BaseScreen.getScreenService().showFragment(ConversationConfigurationFragment::class.java, bundle)
        }
    }

    private fun createAdapter(list: List<ContactNumber>?) {
        infoNumbersRecyclerView?.show()
        // The adapter is created once and reused on later calls. The delegate is held weakly so
        // the adapter does not keep this fragment alive.
        if (infoNumberAdapter == null) {
            infoNumberAdapter = InfoNumberAdapter(context)
            infoNumberAdapter!!.setDelegate(WeakReference(this))
        }
        infoNumbersRecyclerView?.adapter = infoNumberAdapter
        setAdapterNumbers(list)
    }

    internal fun createAudioCall() {
        // On API 23 and above, the whitelist popup may be shown first. The call starts only from
        // requestDone. Below 23 it starts immediately.
        if (Build.VERSION.SDK_INT >= 23) {
            showWhiteListPopUpIfNeeded(object : WhiteListRequestCallBack {
                override fun requestDone() {
                    audioCall()
                }
            })
        } else {
            audioCall()
        }
    }

    private fun createCallButton(callButton: Button, callButtonType: Int, iconId: Int): Button {
        callButton.layoutParams = LinearLayout.LayoutParams(getCOLL_BOTTOM_LENGTH(), getDp(70))
        setDefaultSelectableBackground(callButton)
        // The button's remaining setup for its type and icon runs off the calling thread. The
        // button is returned before that work completes.
        asyncThread(createCallButtonTask(callButton, callButtonType, iconId, this@ContactInfoFragmentView))
        return callButton
    }

    internal fun createChat() {
        // Same gate as calls: on API 23 and above, the chat starts only after the whitelist popup
        // reports done.
        if (Build.VERSION.SDK_INT >= 23) {
            showWhiteListPopUpIfNeeded(object : WhiteListRequestCallBack {
                override fun requestDone() {
                    startChat()
                }
            })
        } else {
            startChat()
        }
    }

    private fun createDividerView(): View {
        val view = View(activity)
        parentLayoutV?.addView(view)
        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getDividerHeight())
        params.setMargins(getDp(25), 0, getDp(25), 0)
        view.layoutParams = params
        view.setBackgroundColor(ContextCompat.getColor(view.context, ColorResources.contact_info_divider_color))
        return view
    }

    private fun createEnterInternalNumberView() {
        // context!! throws if the fragment is not attached.
        val view = EnterIdNumberView(context!!)
        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, EnterIdNumberView.enterInternalNumberViewHeight)
        params.setMargins(getDp(25), getDp(6), getDp(25), getDp(0))
        view.layoutParams = params
        enterIdNumberView = view
        view.delegate = WeakReference(this)
        parentLayoutV?.addView(enterIdNumberView)
        // Views appear in the vertical layout in the order they are added: entry view, divider,
        // then description text.
        enterInternalNumberDevider = createDividerView()

        val bottomTextView = TextView(context)
        val bottomTextParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        bottomTextParams.setMargins(getDp(25), getDp(15), getDp(25), getDp(0))
        bottomTextView.layoutParams = bottomTextParams
        enterInternalNumberBottomTextView = bottomTextView
        bottomTextView.text = context?.getString(ResourceStrings.enter_internal_number_desc)
        enterInternalNumberBottomTextView?.setTextColor(ContextCompat.getColor(context!!, ColorResources.enter_internal_number_desc))
        enterInternalNumberBottomTextView?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.0f)
        parentLayoutV?.addView(enterInternalNumberBottomTextView)
        // Initial visibility follows whether the contact is internal. With no contact, it is
        // treated as not internal.
        updateEnterInternalNumberViewVisibility(zangiContact?.isInternal ?: false)
    }

    /**
     * Row 49dp high with 25dp side margins. The optional property text fills the remaining width
     * and is aligned to the end.
     */
    private fun createFunctionalButton(layout: LinearLayout, colorId: Int, titleId: Int, hasProperty: Boolean = false, propertyText: String = ""): LinearLayout {
        layout.orientation = LinearLayout.HORIZONTAL
        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getDp(49))
        params.setMargins(getDp(25), 0, getDp(25), 0)
        layout.layoutParams = params
        layout.gravity = Gravity.CENTER_VERTICAL
        layout.isClickable = true
        layout.setBackgroundResource(DrawableResources.list_item_or_button_click_riple_hover)

        val titleView = TextView(layout.context)
        titleView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        titleView.text = titleView.resources.getString(titleId)
        titleView.setTextColor(ContextCompat.getColor(titleView.context, colorId))
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_FUNCTIONAL_BUTTON)
        layout.addView(titleView)

        if (hasProperty) {
            val propertyView = TextView(layout.context)
            propertyView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            propertyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_FUNCTIONAL_BUTTON_PROPERTY)
            propertyView.gravity = Gravity.END
            propertyView.text = propertyText
            propertyView.setTextColor(ContextCompat.getColor(propertyView.context, ColorResources.contact_info_call_button_color))
            layout.addView(propertyView)
        }
        return layout
    }

    /**
     * With no contact shown, a temporary Contact is built from contactInfo's numbers and
     * identifier. If neither exists, nothing happens.
     */
    private fun createGroup() {
        var myZangiContact = zangiContact
        if (myZangiContact == null) {
            if (contactInfo == null) {
                return
            }
            myZangiContact = Contact()
            myZangiContact.addContactNumbers(contactInfo!!.numbers)
            myZangiContact.identifire = contactInfo!!.identifier
        }
        val contactNumbers = myZangiContact.getOnlyZangiNumbersList()
        // A group can only be created when at least one Zangi number exists.
        if(contactNumbers.isEmpty()) return
        // The flag is set before navigating so the group screen knows it was opened from contact
        // info.
        ConversationManager.setCreateGroupFromContactInfoPage(true)
        // A single Zangi number goes straight to group creation. Otherwise the user picks a number
        // from the bottom sheet.
        if (myZangiContact.getOnlyZangiNumbersList().size == 1) {
            showGroupCreationScreen(contactNumbers[0].number, contactNumbers[0].email, myZangiContact.identifire)
        } else {
            val contactNumbers2 = myZangiContact.getOnlyZangiNumbersList()
            if (contactNumbers2.isNotEmpty() && contactNumbers2.size == 1) {
                showGroupCreationScreen(contactNumbers2[0].number, contactNumbers2[0].email, contactNumbers2[0].firstContact?.identifire)
            } else {
                val adapter = NumbersBottomSheetAdapter(activity, myZangiContact, NumbersBottomSheetAdapter.LOAD_TYPE.ALL, true, false)
                val title = resources.getText(ResourceStrings.choose_number) as String
                showBottomSheet(ActionType.CREATE_GROUP, title, adapter)
            }
        }
    }

    private fun createProgressBar() {
        // Created only once; later calls reuse the existing overlay.
        if (progressLayout == null) {
            progressLayout = RelativeLayout(context).apply {
                layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            }
            progressBar = ZProgressBar(context)
            val params = RelativeLayout.LayoutParams(getDp(200), getDp(7))
            // END_OF is added without an anchor view id.
            params.addRule(RelativeLayout.END_OF)
            progressBar?.layoutParams = params
            progressLayout?.addView(progressBar)
            parentLayoutR?.addView(progressLayout)
        }
    }

    internal fun createVideoCall() {
        if (Build.VERSION.SDK_INT >= 23) {
            showWhiteListPopUpIfNeeded(object : WhiteListRequestCallBack {
                override fun requestDone() {
                    videoCall()
                }
            })
        } else {
            videoCall()
        }
    }

    private fun deleteContact() {
        val alertDialog = AlertDialogUtils.getAlertDialog(context)
        alertDialog.setTitle(getString(ResourceStrings.delete_contact_dialog_title))
        alertDialog.setCancelable(true)
        // Button labels are upper-cased using the device's default locale.
        alertDialog.setPositiveButton(getString(ResourceStrings.delete).uppercase(Locale.getDefault())) { dialog, which ->
            onDeleteContactConfirmed(dialog, which)
        }
        alertDialog.setNegativeButton(getString(ResourceStrings.cancel).uppercase(Locale.getDefault())) { dialog, which ->
            onDeleteContactCanceled(dialog, which)
        }
        val dialog = alertDialog.create()
        dialog.show()
        // The dismiss listener is attached after show(). It still fires on a later dismiss.
        dialog.setOnDismissListener { onDeleteContactDialogDismissed(it) }
        // Registers this dialog as the current one so it can be tracked and closed elsewhere.
        AlertDialogUtils.setCurrentDialog(dialog)
    }
}
