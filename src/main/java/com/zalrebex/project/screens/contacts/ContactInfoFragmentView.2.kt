package com.zalrebex.project.screens.contacts

import android.text.TextUtils
import android.view.Menu
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import pairs.NumberEmailPair
import com.zalrebex.project.AbstractZangiActivity
import com.zalrebex.project.adapter.InfoNumberAdapter
import com.zalrebex.project.adapter.NumbersBottomSheetAdapter
import com.zalrebex.project.addcontact.AddContact
import com.zalrebex.project.call.CallHelper
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.hide
import com.zalrebex.project.core.UserLastActivity.LastActivityModel
import com.zalrebex.project.core.model.ModelForContactInfoFragment
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.model.recent.ZangiRecent
import com.zalrebex.project.core.model.recent.ZangiRecentGroup
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.mainThread
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.core.utils.ZangiPermissionUtils
import com.zalrebex.project.core.utils.contactutils.ContactList
import com.zalrebex.project.enums.ActionType
import com.zalrebex.project.items.ContactInfoItem
import com.zalrebex.project.items.InfoAdditionalItem
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.interfaces.ContactInfoFragmentInt
import com.zalrebex.project.screens.sms.ConversationView
import com.zalrebex.project.utils.ProjectUtils
import res.IdRes
import res.ResourceStrings

class ContactInfoFragmentView : BaseScreen(), ContactInfoFragmentInt,
    InfoNumberAdapter.InfoNumberAdapterDelegate,
    AlertScreen.ALertScreenDelegate, LastActivityModel, EnterIdNumberView.EnterInternalNumberViewDelegate {

    private var contactInfo: ModelForContactInfoFragment? = null
    internal var zangiContact: Contact? = null
    private var currentConversation: Conversation? = null
    private var isContactEdited = false

    private var zangiRecentGroup: ZangiRecentGroup? = null
    private var recentCallsList: ArrayList<ZangiRecent>? = null
    private var allNumbersArray: ArrayList<NumberEmailPair>? = null

    //RECENTS_VIEW
    private var recentRecycleView: RecyclerView? = null

    private fun _zangiOut() {
        // Without a loaded contact, a temporary one is built from the info model
        var zangiContact = zangiContact
        if (zangiContact == null || allNumbersArray == null){
            contactInfo?.apply {
                zangiContact = Contact()
                zangiContact?.addContactNumbers(numbers)
                zangiContact?.identifire = identifier
            }?: return
        }

        allNumbersArray?.apply {
            if (!isEmpty()) {
                // Exactly one number is called directly. More than one opens a picker. An empty
                // list does nothing.
                if (size == 1) {
                    CallHelper.zangiOut(activity, allNumbersArray?.get(0)?.number, allNumbersArray?.get(0)?.email, object : ConversationView.blockNumberCallback{
                        override fun callback(status: Boolean) {
                            if (status) {
                                blockContactLayout?.let {
                                    setTitleText(it, ResourceStrings.block_contact)
                                }
                            }
                        }
                    })
                } else {
                    val adapter = NumbersBottomSheetAdapter(
                        activity,
                        zangiContact,
                        NumbersBottomSheetAdapter.LOAD_TYPE.ALL,
                        false,
                        true
                    )
                    showBottomSheet(
                        ActionType.CALL_OUT,
                        resources.getText(ResourceStrings.call_out) as String,
                        adapter
                    )
                }
            }
        }
    }

    /**
     * Same flow as _zangiOut, but the temporary contact also gets a first name, and the picker and
     * sheet use the new-dialog variant.
     */
    private fun _zangiOutWithNewDialog() {
        var zangiContact = zangiContact
        if (zangiContact == null || allNumbersArray == null){
            contactInfo?.apply {
                zangiContact = Contact()
                zangiContact?.addContactNumbers(numbers)
                zangiContact?.identifire = identifier
                zangiContact?.firstName = name
            }?: return
        }

        allNumbersArray?.apply {
            if (!isEmpty()) {
                if (size == 1) {
                    CallHelper.zangiOutVrappWithNewDialog(activity, allNumbersArray?.get(0)?.number, allNumbersArray?.get(0)?.email, object : ConversationView.blockNumberCallback{
                        override fun callback(status: Boolean) {
                            if (status) {
                                blockContactLayout?.let {
                                    setTitleText(it, ResourceStrings.block_contact)
                                }
                            }
                        }
                    })
                } else {
                    val adapter = NumbersBottomSheetAdapter(
                        activity,
                        zangiContact,
                        NumbersBottomSheetAdapter.LOAD_TYPE.ALL,
                        true,
                        true
                    )
                    showBottomSheet(
                        ActionType.CALL_OUT,
                        resources.getText(ResourceStrings.call_out) as String,
                        adapter,
                        true
                    )
                }
            }
        }
    }


    /**
     * Numbers are compared after normalizing both sides to E.164 without the plus, using the
     * current zip code. A local and an international spelling of the same number therefore match,
     * and every match is flagged, duplicates included.
     */
    private fun addFavoriteAction(number: String, favorite: Boolean) {
        val zangiContact = zangiContact ?: return
        val numbers = zangiContact.contactNumbers
        val findedNumbers = ArrayList<ContactNumber>()

        for (i in numbers) {
            val number1 = ZangiEngineUtils.getE164WithoutPlus(i.number, ZangiEngineUtils.getZipCode(), false)
            val number2 = ZangiEngineUtils.getE164WithoutPlus(number, ZangiEngineUtils.getZipCode(), false)
            if (number1 == number2){
                findedNumbers.add(i)
            }
        }
        for (i in findedNumbers){
            i.favorite = favorite
        }
        // The adapter is refreshed before the favorite state is persisted.
        setAdapterNumbers(zangiContact.contactNumbers)
        ContactList.updateFavorite(zangiContact, true)
    }

    private fun addToContactButtonAction() {
        isContactEdited = true
        val zangiRecentGroup = zangiRecentGroup
        // When both sources are null nothing is opened, but isContactEdited has already been set.
        if (zangiRecentGroup == null && contactInfo == null) { }
        else {
            if (zangiRecentGroup != null) {
                // The email is passed only when display of emails is turned on.
                if (Constants.IS_DISPLAY_EMAIL_TURN_ON) {
                    AbstractZangiActivity.startAddContactActivity(activity, this.zangiRecentGroup?.displayNumber, this.zangiRecentGroup?.displayEmail, "", true)
                }else{
                    AbstractZangiActivity.startAddContactActivity(activity, this.zangiRecentGroup?.displayNumber, null, "", true)
                }
            }
            else{
                if (contactInfo != null) {
                    var numbers = ArrayList<ContactNumber>()
                    val addContact = ArrayList<String>()

                    contactInfo?.apply {
                        // Only the recent-group path keeps isContactEdited true. This path clears
                        // it again.
                        isContactEdited = false
                        if (this.numbers != null) {
                            numbers = this.numbers as ArrayList<ContactNumber>
                            for (number in this.numbers!!) {
                                // fullNumber is preferred and must be non-null. The plain number
                                // is used only when fullNumber is empty. Numbers empty in both are
                                // skipped.
                                if (number.fullNumber!!.isNotEmpty()) {
                                    addContact.add(number.fullNumber!!)
                                }else if (number.number != null && number.number!!.isNotEmpty()) {
                                    addContact.add(number.number!!)
                                }
                            }
                        }
                    }
                    // Profile images of the numbers are tried first, then the loaded contact's
                    // avatar.
                    var bitmap = ProjectUtils.getProfileImage(numbers, "", context, false)
                    if (bitmap == null) {
                        bitmap = zangiContact?.getAvatar()
                    }
                    val items = ContactInfoItem(
                        contactInfo?.displayName, null, addContact, "",
                        null, numbers, null, bitmap, false
                    )
                    // The item is handed over through a static setter before the activity starts,
                    // so it must be set first for the add screen to read it.
                    AddContact.setContactInfoItem(items)

                    AbstractZangiActivity.startAddContactActivity(activity, true)
                } else {
                    AbstractZangiActivity.startAddContactActivity(activity, contactInfo?.displayNumber, contactInfo?.email, contactInfo?.displayName, true)
                }
            }
        }
    }

    private fun addToFavorite() {
        val zangiContact = zangiContact
        if (zangiContact != null){
            ContactList.updateFavorite(zangiContact, true)
            menu?.findItem(IdRes.favorite_button)?.let {
                it.isVisible = true
            }
            addToFavoriteLayout?.hide()
            addToFavoriteDivider?.hide()
        }
    }

    private fun audioCall() {
        // hasPermission returning true means the call starts at once. Otherwise the lambda runs
        // after the request. On denial, video is switched off and the free-call action dialog is
        // shown instead.
        if (ZangiPermissionUtils.hasPermission(activity, 1001, true) { _, isGranted ->
                if (isGranted) {
                    _audioCall()
                }else{
                    CallHelper.callVideo(false)
                    callActionWithNewDialog(ActionType.FREE_CALL, resources.getText(ResourceStrings.free_call) as String)
                }
            }) {
            _audioCall()
        }
    }

    internal fun afterDelete(status: Boolean) {
        // The delete result can arrive off the main thread. The removal callback runs on the main
        // thread, and only on success.
        mainThread {
            if (status) {
                removeContactFromGroup?.let {
                    it.invoke()
                }
            }
        }
    }

    private var menu: Menu? = null

    /**
     * nnumber2 carries the number and nnumber1 the email, matching the argument order of
     * CallHelper.zangiOut.
     */
    private fun buttonSheetAction(contactInfoItem: ActionType, nnumber2: String?, nnumber1: String?, profileAction: Boolean) {
        when (contactInfoItem) {
            ActionType.FREE_CALL -> {
                nnumber2?.let { n ->
                    if (profileAction) {
                        checkAndCallWithNewDialog(n, ZangiEngineUtils.getZipCode(), nnumber1)
                    }else{
                        checkAndCall(n, ZangiEngineUtils.getZipCode(), nnumber1)
                    }
                }
            }
            ActionType.FREE_VIDEO_CALL -> {
                // Video calls ignore profileAction and always use the plain checkAndCall.
                nnumber2?.let {n -> checkAndCall(n, ZangiEngineUtils.getZipCode(), nnumber1) }
            }
            ActionType.MESSAGE -> {
                val conversationJid = ZangiEngineUtils.getE164WithoutPlus(nnumber2, ZangiEngineUtils.getZipCode(), false)
                // If the open conversation already belongs to this number, the screen just goes
                // back instead of starting a new one.
                if (currentConversation != null && currentConversation?.conversationJid.equals(conversationJid)) {
                    activity!!.onBackPressed()
                } else if (nnumber2 != null) {
                    startConversation(nnumber2, false, false)
                }
            }
            ActionType.CALL_OUT -> {CallHelper.zangiOut(activity, nnumber2, nnumber1, object : ConversationView.blockNumberCallback {
                override fun callback(status: Boolean) {
                    if (status) {
                        blockContactLayout?.let {
                            setTitleText(it, ResourceStrings.block_contact)
                        }
                    }
                }
            }) }
            ActionType.CALL_BACK -> {nnumber2?.let { n -> callBack(n) } }
            ActionType.CHAT_BACKGROUND -> {
                // An already-granted permission applies the background immediately. Otherwise the
                // callback applies it once granted. Both paths need a non-null number.
                if (ZangiPermissionUtils.hasPermission(activity, 1007, true) { _, isGranted ->
                        if (isGranted && nnumber2 != null){
                            chatBackground(nnumber2)
                        }
                    } && nnumber2 != null) {
                    chatBackground(nnumber2)
                }
            }
            ActionType.ADD_TO_FAVORITE -> {
                nnumber2?.let { addFavoriteAction(it, true) }
                // This expects a loaded contact. The favorite row is hidden once no number remains
                // non-favorite.
                if (!zangiContact?.isAnyNotFavoriteNumber()!!) {
                    addToFavoriteLayout?.hide()
                    addToFavoriteDivider?.hide()
                }
            }
            ActionType.INVITE -> {
                // A non-empty email wins, and SMS is used only without one.
                if (!TextUtils.isEmpty(nnumber1)) {
                    inviteByEmail(nnumber1, context)
                } else {
                    inviteBySMS(nnumber2)
                }
            }
            ActionType.CREATE_GROUP -> {
                showGroupCreationScreen(nnumber2, nnumber1, zangiContact?.identifire)
            }
            else -> {}
        }
    }

    private var addToFavoriteLayout: InfoAdditionalItem? = null
    private var addToFavoriteDivider: View? = null
    internal var blockContactLayout: LinearLayout? = null

    private fun blockContact() {
        val blockedNumbers = ArrayList<String>()
        if (zangiContact != null) {
            val zipCode = ZangiEngineUtils.getZipCode()
            // Numbers are normalized and deduplicated. Two entries that are the same number
            // written differently yield one entry. With no loaded contact the list stays empty,
            // but a dialog is still shown.
            for (c in this.zangiContact?.contactNumbers!!) {
                val e164 = ZangiEngineUtils.getE164WithoutPlus(c.number, zipCode, false)
                if (e164 != null && !blockedNumbers.contains(e164)) {
                    blockedNumbers.add(e164)
                }
            }
        }
        val blockContactLayoutTitle = blockContactLayout?.let { getTitleText(it) }
        // Block versus unblock is decided by the row's visible title text, so that title acts as
        // the block state. The call-out callbacks reset it to the block string when their status
        // is true.
        if (blockContactLayoutTitle == activity!!.getString(ResourceStrings.block_contact)) {
            blockContactAlertDialog(blockedNumbers, blockContactLayout?.let { getTitleTextView(it) })
        } else {
            unblockContactAlertDialog(blockedNumbers, blockContactLayout?.let { getTitleTextView(it) })
        }
    }

    private fun calculateAndSetRecentCallRecyclerHeight() {
        //RECENTS_VIEW
        val size = recentCallsList?.size ?: 0
        val maxRecentsToDisplay = 20
        // Twenty rows or fewer keep the current layout. Above that, for example with 25 rows, the
        // list is capped at 400 dp and scrolls inside its parent.
        if (size > maxRecentsToDisplay) {
            var params = recentRecycleView?.layoutParams as? LinearLayout.LayoutParams
            if (params == null) {
                params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 400.getDp())
            } else {
                params.height = 400.getDp()
            }
            recentRecycleView?.layoutParams = params
            recentRecycleView?.isNestedScrollingEnabled = true
        }
    }


}
