package com.zalrebex.project.screens.contacts

import android.content.ActivityNotFoundException
import android.content.ContentUris
import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Color
import android.provider.ContactsContract
import android.text.TextUtils
import android.view.Menu
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.zalrebex.project.R
import com.zalrebex.project.adapter.InfoNumberAdapter
import com.zalrebex.project.addcontact.AddContact
import com.zalrebex.project.addcontact.ContactsController
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.UserLastActivity.LastActivityModel
import com.zalrebex.project.core.dataaccess.dao.ContactNumberDao
import com.zalrebex.project.core.managers.ContactsNativeManager
import com.zalrebex.project.core.managers.OrientationManager
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.recent.ZangiRecentGroup
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.services.impl.StorageService
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.core.services.impl.ZangiRecentService
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.items.ContactInfoItem
import com.zalrebex.project.managers.ContactsManagerHelper
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.interfaces.ContactInfoFragmentInt
import com.zalrebex.project.utils.AlertDialogUtils
import com.zalrebex.project.utils.ProjectUtils
import com.zalrebex.project.utils.SimpleTextView
import com.google.android.material.appbar.AppBarLayout
import java.util.ArrayList

class ContactInfoFragmentView : BaseScreen(), ContactInfoFragmentInt,
    InfoNumberAdapter.InfoNumberAdapterDelegate, AlertScreen.ALertScreenDelegate, LastActivityModel,
    EnterIdNumberView.EnterInternalNumberViewDelegate {

    internal var contactImage: ImageView? = null
    private var bitmap: Bitmap? = null
    private var collapsingToolbarTopBackground: View? = null
    private var collapsingToolbarBottomBackground: View? = null
    private var nameStatusLayout: LinearLayout? = null

    private var premiumAccountTextView: TextView? = null
    private var contactName: SimpleTextView? = null
    internal var contactStatus: SimpleTextView? = null

    private var positionX: Float? = null

    /**
     * Lazy because it depends on the lazy image height.
     */
    private val COLLAPSING_TOOLAR_OFFSET_START: Int by lazy { CONTACT_IMAGE_HEIGHT - CONTACT_IMAGE_PREVIEW_HEIGHT }

    private val COLLAPSING_TOOLAR_OFFSET_END: Int by lazy { CONTACT_IMAGE_HEIGHT - TOOLBAR_HEIGHT_FULL_SIZE.toInt() }

    /**
     * Read on first use rather than at construction, since resources need the screen to be
     * attached. The image is square, as tall as the screen is wide.
     */
    private val CONTACT_IMAGE_HEIGHT: Int by lazy { resources.displayMetrics.widthPixels }

    private val TEXTS_START_MARGIN = 40.getDp()
    private val TEXTS_END_MARGIN = 120.getDp()

    private val TEXT_SIZE_START = 19f.getDp()
    private val TEXT_SIZE_END = 17f.getDp()

    private val CONTACT_IMAGE_PREVIEW_HEIGHT = 60.getDp()

    private val COLL_BOTTOM_LENGTH: Int by lazy { COLLAPSING_TOOLAR_OFFSET_END - COLLAPSING_TOOLAR_OFFSET_START }

    private val TEXTS_START_MARGIN_BOTTOM = 74.getDp()
    private val TEXTS_END_PADDING_BOTTOM = 12f.getDp()

    internal var zangiContact: Contact? = null
    private var zangiRecentGroup: ZangiRecentGroup? = null
    private var currentConversation: Conversation? = null
    private var isRecentInfo = false

    internal val colorStateList: ColorStateList by lazy { ColorStateList.valueOf(Color.WHITE) }

    private var menu: Menu? = null
    private var isContactEdited = false

    private fun deleteContactConfirm(view: ContactInfoFragmentView, di: DialogInterface, i: Int) {
        if (Constants.IS_CONTACTS_SEND_TO_SERVER) {
            if (ContactsController.isContactDeleted(
                    view.context!!, ContactsManagerHelper.zangiCurrentContact?.identifire!!
                )
            ) {
                // On success both the conversation screen and this one are closed.
                ConversationManager.finishActivity()
                view.activity?.finish()
            } else {
                Toast.makeText(view.context, "Can not delete contact", Toast.LENGTH_SHORT).show()
            }
        } else {
            ContactsNativeManager.deleteCNContactByIdentifire(
                ContactsManagerHelper.zangiCurrentContact?.identifire,
                ContactsManagerHelper.zangiCurrentContact?.isInternal
            ) { isDeleted: Boolean ->
                if (isDeleted) {
                    ConversationManager.finishActivity()
                    view.activity?.finish()
                } else {
                    Toast.makeText(view.context, "Can not delete contact", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun deleteContactDismiss(di: DialogInterface) {
        AlertDialogUtils.dismissCurrentDialog()
    }

    private fun editContact() {
        isContactEdited = true
         val phoneNumberList = ArrayList<String>()

         zangiContact?.let {
             it.contactNumbers.forEach { phoneNumberList.add(it.fullNumber!!) }
             val contactIdentifier = it.identifire
             val contactID = it.id

             val contactFullName = it.name
             var contactFirstName = it.firstName
             var contactLastName = it.lastName

             // A name made of "+" and the number is not a real name, so first and last name are not passed on
             if (it.name != null && it.lastName != null &&
                 it.name!!.startsWith("+") && it.name!!.endsWith(it.lastName!!)
             ) {
                 if (it.contactNumbers.any { contactNumber ->
                         contactNumber.number.contains(this.zangiContact!!.name)
                     }
                 ) {
                     contactFirstName = null
                     contactLastName = null
                 }
             }
             // Falls back to the contact's avatar when no profile image is found.
             val image = ProjectUtils.getProfileImage(it.contactNumbers, contactIdentifier, context, true)?: it.getAvatar()
             val contactInfoItem =
                 ContactInfoItem(contactFirstName, contactLastName, phoneNumberList, contactIdentifier, contactID, it.contactNumbers, null, image, true)
             AddContact.setContactInfoItem(contactInfoItem)
             // AddContact reads the contact being edited from this shared holder.
             ContactsManagerHelper.zangiCurrentContact = this.zangiContact
         }

        val context = this.context
        val intent =
            Intent(context, AddContact()::class.java)
        context!!.startActivity(intent)
    }

    private fun editInNative(contactID: Long) {
        var cursor: Cursor? = null
        context?.let {
            it.contentResolver?.let { contentResolver ->
                cursor =
                    contentResolver.query(
                        ContactsContract.Contacts.CONTENT_URI,
                        null,
                        ContactsContract.Contacts._ID + "=" + contactID,
                        null,
                        null
                    )
            }
        }
        cursor?.let {
            if (it.moveToFirst()) {
                // Syncing is switched off before the external contacts editor opens.
                ZangiConfigurationService.putBoolean(Constants.SYNCING, false)
                val nameIndex = it.getColumnIndex(ContactsContract.Contacts._ID)
                val contactId = it.getLong(nameIndex)

                val intent = Intent(Intent.ACTION_EDIT).apply {
                    val uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId)
                    setData(uri)
                    // Asks the contacts editor to return here once the edit is saved.
                    putExtra("finishActivityOnSaveCompleted", true)
                }
                try {
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                }
            }
            // The cursor is closed whether or not a row was found.
            it.close()
        }
    }

    private fun emailValidate(email: String): Boolean {
        if (TextUtils.isEmpty(email)) return false
        // find() accepts a match anywhere in the text, so only anchors in the pattern make the
        // whole string have to match.
        val matcher = Constants.VALID_EMAIL_ADDRESS_REGEX.matcher(email)
        return matcher.find()
    }

    private fun fillData() {
        // A conversation takes priority. Recent data is used only when the screen was opened as
        // recent info.
        if (currentConversation != null) {
            fillDataFromConversation()
        } else if (zangiRecentGroup != null && isRecentInfo) {
            fillDataFromRecent()
        }
    }

    private fun fillDataFromConversation() {
        val jid = currentConversation!!.conversationJid
        val contact = currentConversation?.contactNumber?.firstContact
        if (contact == null) {
            val zangiRecentGroupList =
                ZangiRecentService.getInstance().getRecentGroupList(false)
            var group: ZangiRecentGroup? = null
            // Reuses the recent group with the same number and copies the conversation's email
            // onto that shared list item.
            for (item in zangiRecentGroupList) {
                if (item.displayNumber == jid) {
                    group = item
                    item.displayEmail = currentConversation?.displayEmail ?: ""
                    break
                }
            }
            if (group == null) {
                // No recent entry exists, so a new group is built and stamped with the current
                // time.
                group = ZangiRecentGroup()
                group.displayNumber = jid
                group.displayEmail = currentConversation?.displayEmail ?: ""
                group.date = System.currentTimeMillis()
            }
            ContactsManagerHelper.zangiRecentGroup = group

            // Numbers are stored without "+", so it is stripped before the lookup.
            val contactNumber = ContactNumberDao.getContactNumber(group.displayNumber.replace("+", ""))
            ContactsManagerHelper.zangiCurrentContact = contactNumber?.firstContact
        } else {
            // An empty identifier leaves the previously stored contact id in place.
            if (contact.identifire != "") {
                ContactsManagerHelper.zangiCurrentContactId =
                    contact.identifire
            }
            ContactsManagerHelper.zangiCurrentContact = contact
            // A known contact clears any recent group left from an earlier screen.
            ContactsManagerHelper.zangiRecentGroup = null
        }
        zangiContact = ContactsManagerHelper.zangiCurrentContact
        zangiRecentGroup = ContactsManagerHelper.zangiRecentGroup
    }

    private fun fillDataFromRecent() {
        val address = ZangiEngineUtils.getE164WithoutPlus(
            zangiRecentGroup!!.displayNumber,
            ZangiEngineUtils.getZipCode(),
            false
        )
        val contact = StorageService.getContactNumber(zangiRecentGroup!!.displayNumber)?.firstContact
        // The E.164 number without "+" is kept on the contact as its profile picture suffix.
        contact?.ppUriSuffix = address
        ContactsManagerHelper.zangiCurrentContact = contact
        zangiContact = ContactsManagerHelper.zangiCurrentContact
    }

    private fun getAppBarLayoutOffsetChangeListener() : AppBarLayout.OnOffsetChangedListener {
        return AppBarLayout.OnOffsetChangedListener { appBarLayout, offset ->
            var transformValueX = 0f
            var scaleValue = 1f
            val transition: Float
            val textPositionY: Float
            val textLeft: Float
            if (CONTACT_IMAGE_HEIGHT + offset < CONTACT_IMAGE_PREVIEW_HEIGHT) {
                // Once the visible image is shorter than the preview height, transition runs from
                // 1 at that height down to 0 when only the toolbar height is left. Above that
                // height it stays 1, so nothing fades or moves while the image is tall.
                transition = (CONTACT_IMAGE_HEIGHT + offset - TOOLBAR_HEIGHT_FULL_SIZE) / (CONTACT_IMAGE_PREVIEW_HEIGHT - TOOLBAR_HEIGHT_FULL_SIZE)
                // Scale is the current text size over the start size: 1 at transition 1 and 17/19
                // (about 0.89) at transition 0. Halfway it is 18/19.
                scaleValue = (TEXT_SIZE_END + (TEXT_SIZE_START - TEXT_SIZE_END) * transition) / TEXT_SIZE_START
                val scaledWidth = TEXT_VIEW_WIDTH * (1 - TEXT_SIZE_END / TEXT_SIZE_START)
                val scaledHeight = TEXT_VIEW_HEIGHT * (1 - TEXT_SIZE_END / TEXT_SIZE_START)
                textPositionY = TEXT_VIEW_Y + (scaledHeight - scaledHeight * transition) / 2
                val width =
                    TEXTS_START_MARGIN_BOTTOM - TEXTS_END_PADDING_BOTTOM
                // Despite its name this is a vertical shift of (74 - 12) dp, scaled by (1 -
                // transition). It is 62 dp when fully collapsed and 0 at the preview height.
                transformValueX =
                    width * (1 - transition)
                // The views scale about their centre, so x is moved by half the lost width to keep
                // the left edge in place as the text shrinks.
                positionX = TEXT_VIEW_X - ((scaledWidth - scaledWidth * transition) / 2)
                val horizontalOffset = if (OrientationManager.isRtl &&
                    menu?.findItem(R.id.favorite_button)?.isVisible == true) {
                    30.getDp()
                } else 0
                // Moves the texts from 40 dp to 120 dp from the left as the bar collapses. In RTL
                // with the favourite item shown, the end is 30 dp further.
                textLeft =
                    (TEXTS_START_MARGIN + (TEXTS_END_MARGIN - TEXTS_START_MARGIN + horizontalOffset) * (1 - transition))
            } else {
                transition = 1f
                // Resets x only if a collapse already set it, so the text keeps its laid-out x
                // until the first collapse.
                positionX?.let {
                    positionX = TEXT_VIEW_X
                }
                textPositionY = 0f
                textLeft = TEXTS_START_MARGIN.toFloat()
            }
            positionX?.let { positionX ->
                premiumAccountTextView?.x = positionX
                contactName?.x = positionX
            }
            premiumAccountTextView?.let { premiumAccountTextView ->
                premiumAccountTextView.y = textPositionY + (
                    if (contactStatus?.text.isNullOrEmpty()) transformValueX.toInt() / 2 else 0)
            }
            premiumAccountTextView?.let { premiumAccountTextView ->
                contactName?.let { contactName ->
                    contactName.y = premiumAccountTextView.y + premiumAccountTextView.measuredHeight + 4.getDp()
                }
            }
            // Image and toolbar backgrounds fade out together with the collapse, fully transparent
            // at toolbar height.
            contactImage?.alpha = transition
            premiumAccountTextView?.alpha = transition
            collapsingToolbarTopBackground?.alpha = transition
            collapsingToolbarBottomBackground?.alpha = transition
            nameStatusLayout?.x = textLeft
            nameStatusLayout?.y = NAME_STATUS_LAYOUT_Y + transformValueX
            contactName?.scaleX = scaleValue
            contactName?.scaleY = scaleValue
            premiumAccountTextView?.scaleX = scaleValue
            premiumAccountTextView?.scaleY = scaleValue
        }
    }
}
