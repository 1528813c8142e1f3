package com.zalrebex.project.screens.contacts

import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.zalrebex.project.MainActivity
import com.zalrebex.project.adapter.InfoNumberAdapter
import com.zalrebex.project.core.hide
import com.zalrebex.project.core.UserLastActivity.LastActivityModel
import com.zalrebex.project.core.UserLastActivity.LastActivityState
import com.zalrebex.project.core.dataaccess.dao.ContactNumberDao
import com.zalrebex.project.core.model.ModelForContactInfoFragment
import com.zalrebex.project.core.model.block.number.ZangiBlockNumber
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.model.recent.ZangiRecentGroup
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.services.impl.BlockContactServiceImpl
import com.zalrebex.project.core.services.impl.StorageService
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.core.utils.contactutils.ContactList
import com.zalrebex.project.managers.ContactsManagerHelper
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.interfaces.ContactInfoFragmentInt
import com.zalrebex.project.utils.DateTimeUtils
import res.ResourceStrings
import java.util.ArrayList
import java.util.Date
import java.util.GregorianCalendar
import kotlin.math.max

class ContactInfoFragmentView : BaseScreen() , ContactInfoFragmentInt, InfoNumberAdapter.InfoNumberAdapterDelegate, AlertScreen.ALertScreenDelegate, LastActivityModel, EnterIdNumberView.EnterInternalNumberViewDelegate {
    private var zangiBlockNumber: ZangiBlockNumber? = null
    private var contactInfo: ModelForContactInfoFragment? = null
    private var conversationJid: String? = null
    private var progressLayout: RelativeLayout? = null
    private var enterIdNumberView: EnterIdNumberView? = null
    private var parentLayoutV: LinearLayout? = null
    private var enterInternalNumberBottomTextView: TextView? = null
    private var enterInternalNumberDevider: View? = null
    /**
     * For Zangi contacts, contactInfo's numbers win over zangiContact's. A lone conversation
     * counts as one number. Other contacts count one fewer than zangiContact's numbers: 3 numbers
     * give 2.
     */
    private fun getContactNumbersCount(): Int {
        return if (isZangiContact()) {
            (if (contactInfo != null) contactInfo?.numbers else zangiContact?.contactNumbers)?.size ?: (currentConversation?.contactNumber?.let { 1 } ?: zangiContact?.contactNumbers?.size ?: 0)
        } else {
           // max keeps an empty list at 0 instead of -1. zangiContact must be non-null here, or
           // this throws.
           max(0, zangiContact!!.contactNumbers.size - 1)
        }
    }

    /**
     * Only the first child is checked. An empty layout or a non-TextView child gives null.
     */
    private fun getTitleText(linerLayout: LinearLayout): String? {
        val titleView: View? = linerLayout.getChildAt(0)
        return if (titleView is TextView) {
            titleView.text.toString()
        }
        else null
    }

    private fun getTitleTextView(linerLayout: LinearLayout): TextView? {
        val titleView: View? = linerLayout.getChildAt(0)
        return if (titleView is TextView) {
            return titleView
        }
        else null
    }

    private fun getFullNumbersFromContactNumbers(): List<String> {
        // zangiContact is checked before contactInfo here, the reverse of getContactNumbersCount.
        val list: List<ContactNumber>? = if (zangiContact != null ) zangiContact?.contactNumbers else if (contactInfo != null) contactInfo?.numbers else null
        return ContactsManagerHelper.getFullNumbersFromContactNumbers(list)
    }

    private fun getEmailsFromContactNumbers(): List<String> {
        val list: List<ContactNumber>? = if (zangiContact != null) zangiContact?.contactNumbers else if (contactInfo != null) contactInfo?.numbers else null
        return ContactsManagerHelper.getEmailsFromContactNumbers(list)
    }

    /**
     * Strips at most one leading "+", so "+374" becomes "374". Null stays null.
     */
    private fun getNumberWithOutPlus(number: String?): String? {
        return number?.substring(if (number.startsWith("+")) 1 else 0)
    }

    /**
     * The lookup order is the open conversation, then the recent group's display number and then
     * its e164 number or conference id, then the contact's numbers. Null if none match.
     */
    private val conversationJidIfItExist: String?
        get() {
            if (currentConversation != null) {
                return currentConversation?.conversationJid
            }
            if (zangiContact == null && contactInfo == null && zangiRecentGroup == null) return null
            val conversation: Conversation? =
                if (zangiRecentGroup != null) {
                    StorageService.getConversationItemByChat(getNumberWithOutPlus(zangiRecentGroup?.displayNumber)) ?: StorageService.getConversationItemByChat(getNumberWithOutPlus(zangiRecentGroup?.e164NumberOrConferenceId))
                } else {
                    // Only internal numbers of contactInfo are searched, but every number of
                    // zangiContact is.
                    val numbers = if (contactInfo != null) contactInfo?.onlyInternalNumbersList() else zangiContact?.contactNumbers
                    if (!numbers.isNullOrEmpty()) {
                        var con: Conversation? = null
                        for (num in numbers) {
                            // The number is tried before fullNumber, and the first number with a
                            // chat wins, so list order decides the result.
                            con = StorageService.getConversationItemByChat(getNumberWithOutPlus(num.number)) ?: StorageService.getConversationItemByChat(getNumberWithOutPlus(num.fullNumber))
                            if (con != null) {
                                break
                            }
                        }
                        con
                    } else {
                        null
                    }
                }
            return conversation?.conversationJid
        }

    private val NAME_STATUS_LAYOUT_Y by lazy {(resources.getDimension(res.ZangiDimen.info_toolbar_name_layout_y))}
    private val TEXT_VIEW_HEIGHT by lazy {(resources.getDimension(res.ZangiDimen.info_toolbar_name_text_view_height))}
    private val TEXT_VIEW_WIDTH by lazy {(resources.getDimension(res.ZangiDimen.info_toolbar_name_text_view_width))}
    private val TEXT_VIEW_Y by lazy {(resources.getDimension(res.ZangiDimen.info_toolbar_name_text_view_y))}
    private val TEXT_VIEW_X by lazy {(resources.getDimension(res.ZangiDimen.info_toolbar_name_text_view_x))}

    private val STATUS_BAR_HEIGHT by lazy {
        // getIdentifier returns 0 when the platform dimension is absent, so the app's own header
        // dimension is used instead.
        val androidStatusBarHeight = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (androidStatusBarHeight != 0) resources.getDimensionPixelSize(androidStatusBarHeight) else resources.getDimension(res.ZangiDimen.info_header_height_with_out_statusber).toInt()
    }

    private val TOOLBAR_HEIGHT by lazy {(resources.getDimension(res.ZangiDimen.info_toolbar_height))}
    private val TOOLBAR_HEIGHT_FULL_SIZE by lazy {(resources.getDimension(res.ZangiDimen.info_toolbar_full_size_height))}
    private val dividerHeight by lazy {(resources.getDimension(res.ZangiDimen.info_bottom_divider_height).toInt())}

    var zangiContact: Contact? = null
    private var zangiRecentGroup: ZangiRecentGroup? = null
    private var currentConversation: Conversation? = null

    /**
     * The source order is the recent group, then contactInfo, then zangiContact. Every "+" is
     * removed from numbers before matching. For contactInfo, a present email means the number is
     * not used.
     */
    private val contactCheck: Contact?
        get() {
            var contact: Contact? = null
            if (zangiRecentGroup != null) {
                if (!TextUtils.isEmpty(zangiRecentGroup?.displayEmail)) {
                    contact = ContactList.getContactByFullNumberOrEmail(zangiRecentGroup?.displayNumber?.replace("+", "") ?: "", zangiRecentGroup?.displayEmail ?: "")
                } else if(!TextUtils.isEmpty(zangiRecentGroup?.displayNumber)) {
                    contact = ContactList.getContactByFullNumberOrEmail(zangiRecentGroup?.displayNumber?.replace("+", "") ?: "", null)
                }
            } else if (contactInfo != null) {
                contact = if (!TextUtils.isEmpty(contactInfo?.email)) {
                    ContactList.getContactByFullNumberOrEmail(null, contactInfo?.email ?: "")
                } else if (!TextUtils.isEmpty(contactInfo?.displayNumber)) {
                    ContactList.getContactByFullNumberOrEmail(contactInfo?.displayNumber?.replace("+", "") ?: "", null)
                } else {
                    null
                }
            } else if (zangiContact != null) {
                contact = zangiContact
            }
            return contact
        }

    private val contactForCheck: Contact?
        get() = contactCheck

    /**
     * Reads the conversationJid field, not conversationJidIfItExist. Only a stored conversation
     * with visibilityStatus 0 offers "hide"; everything else offers "un-hide".
     */
    private val conversationVisibilityTextResource: Int
        get() {
            val conversationJid = conversationJid
            val storageService = StorageService
            val conv = storageService.getConversationItemByChat(conversationJid)
            if (conv != null) {
                if (conv.visibilityStatus == 0) return ResourceStrings.hide_conversation
            }
            return ResourceStrings.un_hide_conversation
        }

    /**
     * The source order is zangiContact, then the conversation, then contactInfo. Never returns
     * null; with no source the list is empty.
     */
    private val numberList: List<ContactNumber>
        get() {
            val contactNumberList: List<ContactNumber>? = if (zangiContact != null) {
                zangiContact?.contactNumbers
            } else if (currentConversation != null) {
                val contactNumberList: ArrayList<ContactNumber> = ArrayList()
                // A conversation without a contactNumber throws here.
                contactNumberList.add(currentConversation?.contactNumber!!)
                contactNumberList
            } else {
                contactInfo?.numbers
            }
            return contactNumberList ?: ArrayList()
        }

    /**
     * True when either source holds a number without an email.
     */
    private fun isContactEnableFromOutCall(): Boolean {
        return zangiContact?.contactNumbers?.find { n ->
            !n.isHaveEmail
        } != null || contactInfo?.numbers?.find { n ->
            !n.isHaveEmail
        } != null
    }

    /**
     * Only zangiContact is searched. Numbers carrying an email are ignored.
     */
    private fun isHaveShortNumber(): Boolean {
        zangiContact?.contactNumbers?.find { n ->
            !n.isHaveEmail && ZangiEngineUtils.isShortNumber(n.number)
        }?.let {
            return true
        }
        return false
    }

    /**
     * This writes zangiBlockNumber as it goes. On true it holds the first blocked match. On false
     * it is null if any number was checked, and unchanged if zangiContact has no numbers.
     */
    private fun isBlockedNumbers(): Boolean {
        zangiContact?.let {
            if (it.contactNumbers?.isNotEmpty() == true) {
                for (item in it.contactNumbers!!) {
                    zangiBlockNumber = BlockContactServiceImpl.getInstance().getZangiBlockNumber(item.fullNumber)
                    if (zangiBlockNumber != null) {
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * With one entry, the result is true for an email with a short number, or no email with a
     * non-short number. With several, entries lacking both number and email are dropped first. If
     * several remain, any non-empty, non-short number gives true.
     */
    private fun isHaveLongNumber(): Boolean {
        val numbers: List<ContactNumber>? = if (contactInfo != null) contactInfo?.numbers else zangiContact?.contactNumbers
        numbers?.let {
            if (it.isEmpty()) return false
            if (it.size == 1) {
                return !TextUtils.isEmpty(it[0].email) && !TextUtils.isEmpty(it[0].number) && ZangiEngineUtils.isShortNumber(it[0].number) || TextUtils.isEmpty(it[0].email) && !ZangiEngineUtils.isShortNumber(it[0].number)
            } else if (it.size > 1) {
                val clearedList = ArrayList<ContactNumber>()
                for (num in it) {
                    if (TextUtils.isEmpty(num.number) && TextUtils.isEmpty(num.email)) continue
                    clearedList.add(num)
                }
                if (clearedList.isEmpty()) return false
                if (clearedList.size == 1) {
                    return ZangiEngineUtils.isShortNumber(clearedList[0].number) || TextUtils.isEmpty(clearedList[0].email) && !ZangiEngineUtils.isShortNumber(clearedList[0].number) && !TextUtils.isEmpty(it[0].number)
                } else {
                    for (num in clearedList) {
                        if (TextUtils.isEmpty(num.email) && !TextUtils.isEmpty(num.number) && !ZangiEngineUtils.isShortNumber(num.number) || !TextUtils.isEmpty(num.number) && !ZangiEngineUtils.isShortNumber(num.number)) {
                            return true
                        }
                    }
                }
            }
        }
        return false
    }

    fun getStatus(num: ContactNumber): String {
        var sayHi = ""
        num.userLastActivity?.let {
            if (it.status != LastActivityState.unavalabile) {
                num.zangi = 1
                ContactNumberDao.addOrUpdateContactNumber(num)
                if (it.lastActivity == 0L) {
                    return context?.resources?.getString(ResourceStrings.online) ?: ""
                } else {
                    val comeDate = GregorianCalendar()
                    // lastActivity counts seconds since the user was last active, not an epoch
                    // time. For example, 120 gives a time two minutes before now. Any state other
                    // than unavailable marks the number with zangi = 1 and saves it. Zero means
                    // online. Unavailable or missing activity gives an empty string.
                    val diff: Long = System.currentTimeMillis() - it.lastActivity * 1000
                    comeDate.time = Date(diff)
                    sayHi = DateTimeUtils.getConversationTitleDateString(context, comeDate)
                }
            }
        }
        return sayHi
    }

    /**
     * The view, divider and caption are hidden together so no divider remains alone.
     */
    private fun hideEnterInternalNumberView() {
        enterIdNumberView?.visibility = View.GONE
        enterInternalNumberDevider?.visibility = View.GONE
        enterInternalNumberBottomTextView?.visibility = View.GONE
    }

    private fun hideCallBackProgress() {
        progressLayout?.hide()
        // Re-enables the tab layout and the whole parent layout along with hiding the progress.
        MainActivity.instance?.get()?.tabLayout?.isEnabled = true
        enableDisableView(parentLayoutV, true)
    }

}
