package com.zalrebex.project.screens.contacts

import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import com.zalrebex.project.MainApplication
import com.zalrebex.project.adapter.InfoNumberAdapter
import com.zalrebex.project.core.UserLastActivity.LastActivityModel
import com.zalrebex.project.core.dataaccess.dao.ContactNumberDao
import com.zalrebex.project.core.hide
import com.zalrebex.project.core.model.ModelForContactInfoFragment
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.model.recent.ZangiRecentGroup
import com.zalrebex.project.core.services.impl.ContactsManager
import com.zalrebex.project.core.services.impl.StorageService
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl
import com.zalrebex.project.core.show
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.core.utils.ZangiFileUtils
import com.zalrebex.project.core.utils.asyncThread
import com.zalrebex.project.core.utils.contactutils.ContactList
import com.zalrebex.project.core.utils.mainThread
import com.zalrebex.project.items.InfoAdditionalItem
import com.zalrebex.project.managers.ContactsManagerHelper
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.interfaces.ContactInfoFragmentInt
import com.zalrebex.project.utils.SimpleTextView
import java.lang.ref.WeakReference
import resources.ResourceStrings

/**
 * Screen for one contact's numbers and actions, filled from contactInfo, zangiRecentGroup or
 * zangiContact, each by its own update method.
 */
class ContactInfoFragmentView : BaseScreen, ContactInfoFragmentInt,
    InfoNumberAdapter.InfoNumberAdapterDelegate, AlertScreen.ALertScreenDelegate, LastActivityModel,
    EnterIdNumberView.EnterInternalNumberViewDelegate {

    companion object {
        /**
         * Held weakly so the companion does not keep the screen alive; get() returns null once it
         * has been collected.
         */
        var sInstance: WeakReference<ContactInfoFragmentView> = WeakReference(null)
    }

    private var zangiRecentGroup: ZangiRecentGroup? = null
    private var contactInfo: ModelForContactInfoFragment? = null
    private var contactListDivider: View? = null
    private var addToFavoriteDivider: View? = null
    private var addToFavoriteLayout: InfoAdditionalItem? = null
    private var notificationLayout: InfoAdditionalItem? = null
    private var inviteToZangiLayout: InfoAdditionalItem? = null
    private var inviteToZangiDivider: View? = null
    private var parentLayoutV: LinearLayout? = null

    private var contactName: SimpleTextView? = null

    private var zangiContact: Contact? = null

    private fun updateViaContactInfo() {
        // True when the display number or email matches an entry in ContactList.
        val isZangi =
            ContactList.getContactByFullNumberOrEmail(contactInfo?.displayNumber, contactInfo?.email) != null
        refreshViewByContactInfo(isZangi)
        var isHaveZangiNumber = false
        if (contactInfo?.numbers != null) {
            for (n in if (contactInfo != null) contactInfo!!.numbers!! else null!!) {
                // isZangi() returns an Int, and 1 marks a number on the service; any such number
                // hides the invite row and enables the call buttons.
                if (n.isZangi() == 1) {
                    isHaveZangiNumber = true
                }
            }
        }

        val zangiNumber = StorageService.getContactNumber(
            ZangiEngineUtils.getE164WithoutPlus(
                contactInfo?.displayNumber,
                ZangiEngineUtils.getZipCode(),
                false
            )
        )
        if (zangiNumber != null) {
            zangiNumber.number = contactInfo?.displayNumber
        }

        val userProfile =
            ZangiProfileServiceImpl.getInstance().getUserProfile(contactInfo?.displayNumber)
        if (userProfile != null) {
            // A stored profile's first name replaces fullName for this contact.
            this.contactInfo?.fullName = userProfile.firstName
        }

        if (contactInfo?.numbers != null) {
            var displayName = contactInfo?.displayName ?: ""
            if (!TextUtils.isEmpty(displayName)) {
                contactName?.text = displayName
            }
            // This local Contact only feeds updateNumberList; the zangiContact field is left
            // unchanged.
            val zangiContact = Contact()
            zangiContact.addContactNumbers(contactInfo?.numbers)
            contactListDivider?.show()
            createAdapter(contactInfo?.numbers)
            updateNumberList(zangiContact)
        }

        refreshCallButtons(isHaveZangiNumber)
        if (isHaveZangiNumber) {
            inviteToZangiLayout?.hide()
            inviteToZangiDivider?.hide()
        }
    }

    private fun updateViaRecent() {
        val zr = zangiRecentGroup
        if (zr != null) {
            zangiContact = Contact()
            val zangiNumbers = ArrayList<ContactNumber>()
            // Falls back to the raw display number when no E.164 form can be derived.
            var e164Number: String? = ZangiEngineUtils.getE164WithoutPlus(
                zr.displayNumber, ZangiEngineUtils.getZipCode(), false
            )
            if (e164Number == null) {
                e164Number = zr.displayNumber
            }
            var contactNumber: ContactNumber? = StorageService.getContactNumber(e164Number)
            // A stored number wins. Otherwise conference calls get an unsaved ContactNumber whose
            // fullNumber is the conference id, and other calls go through the DAO with the email.
            if (contactNumber == null) {
                contactNumber = if (!zr.isConferenceCall) {
                    ContactNumberDao.createContactNumberIfNeeded(e164Number, zr.displayEmail)
                } else {
                    val number = ContactNumber()
                    number.label = getString(ResourceStrings.title_mobile)
                    number.number = zr.displayNumber
                    number.fullNumber = zr.e164NumberOrConferenceId
                    number.email = zr.displayEmail
                    number
                }
            }

            val userProfile =
                ZangiProfileServiceImpl.getInstance().getUserProfile(zr.displayNumber)
            // Starting name is the email when present and email display is on, otherwise the
            // number.
            var contactName: String? =
                if (!TextUtils.isEmpty(zr.displayEmail) && Constants.IS_DISPLAY_EMAIL_TURN_ON) {
                    zr.displayEmail
                } else {
                    zr.displayNumber
                }

            // Name precedence: the stored contact's names override profile names, which override
            // the number or email.
            if (userProfile != null) {
                zangiContact?.firstName = userProfile.firstName
                zangiContact?.lastName = userProfile.lastName
            }
            val firstContact = contactNumber.firstContact
            if (firstContact != null) {
                zangiContact?.firstName = firstContact.firstName
                zangiContact?.lastName = firstContact.lastName
                zangiContact?.identifire = firstContact.identifire
            } else {
                // No stored contact matches, so the identifier is empty.
                zangiContact?.identifire = ""
            }

            // Example: first "Ann" and last "Lee" give "Ann Lee"; only "Lee" gives "Lee"; neither
            // keeps the number or email.
            contactName = if (!TextUtils.isEmpty(zangiContact?.firstName)) {
                zangiContact?.firstName
            } else {
                contactName
            }

            if (!TextUtils.isEmpty(zangiContact?.lastName)) {
                contactName = if (!TextUtils.isEmpty(zangiContact?.firstName)) {
                    zangiContact?.firstName + " " + zangiContact?.lastName
                } else {
                    zangiContact?.lastName
                }
            }
            // The E.164 number becomes the key updateViaZangiContact uses to look up a profile.
            zangiContact?.ppUriSuffix = e164Number
            zangiContact?.displayNumber = contactName
            // A name that is still only digits, once '+' is removed, is replaced by the email when
            // there is no profile display name and email display is on.
            if (zr.displayEmail != null && zr.displayEmail != "" && ZangiFileUtils.isNumeric(
                    contactName?.replace("+", "")
                ) && TextUtils.isEmpty(userProfile?.displayName) && Constants.IS_DISPLAY_EMAIL_TURN_ON
            ) {
                contactName = zr.displayEmail
            }

            this.contactName?.text = contactName

            // Add-to-favorite only shows for a stored contact that is not yet a favorite.
            if (firstContact == null || firstContact.isFavorite) {
                addToFavoriteLayout?.hide()
                addToFavoriteDivider?.hide()
            } else {
                addToFavoriteLayout?.show()
                addToFavoriteDivider?.show()
            }

            zangiNumbers.add(contactNumber)
            zangiContact?.addContactNumbers(zangiNumbers)
            // The adapter lists just this recent's single number.
            val tmp: MutableList<ContactNumber> = ArrayList()
            tmp.add(contactNumber)
            createAdapter(tmp)
            contactListDivider?.show()
        }
    }

    private fun updateViaZangiContact() {
        // Derived from the recent group's number, not the contact's, and used below to decide
        // whether to prefix '+'.
        val e164Number: String? = ZangiEngineUtils.getE164WithoutPlus(
            zangiRecentGroup?.displayNumber,
            ZangiEngineUtils.getZipCode(),
            false
        )
        if (zangiContact != null && zangiContact?.contactNumbers != null) {
            var name: String? = zangiContact?.name ?: ""
            var suffix = ""
            if ((name.startsWith("0") || name.startsWith("+")) && name.length > 1) {
                suffix = name.substring(1, name.length - 1)
            }

            // Take the name from the user profile when the contact has no name or its name is the profile number
            if (zangiContact?.ppUriSuffix != null && (TextUtils.isEmpty(name) || (!TextUtils.isEmpty(
                    suffix
                ) && zangiContact!!.ppUriSuffix!!.endsWith(
                    suffix
                )))
            ) {
                val userProfile =
                    ZangiProfileServiceImpl.getInstance().getUserProfile(zangiContact?.ppUriSuffix)
                if (userProfile != null) {
                    name = ZangiProfileServiceImpl.setNameByProfile(
                        userProfile,
                        zangiContact?.displayNumber
                    )
                }
            }

            val contactName = name
            if (!TextUtils.isEmpty(contactName?.trim())) {
                // A name equal to the E.164 number, when it is not a dummy number, is shown with
                // '+'; for example "12345" is shown as "+12345".
                if (e164Number == contactName && !ContactsManager.isDummyNumber(contactName)) {
                    this.contactName?.text = "+$contactName"
                } else {
                    this.contactName?.text = contactName
                }
            } else if (zangiContact?.contactNumbers?.size != null && zangiContact?.contactNumbers?.size!! > 0) {
                val contactNumber = zangiContact?.firstContactNumber
                if (!TextUtils.isEmpty(contactNumber!!.email) && Constants.IS_DISPLAY_EMAIL_TURN_ON) {
                    this.contactName?.text = contactNumber.email
                } else {
                    this.contactName?.text = contactNumber.number
                }
            }

            hideKeyPad(parentLayoutV)

            // The favorite row is shown only when the identifier resolves to a stored contact; if
            // it does not, the row's visibility is left as it was.
            if (!zangiContact!!.isFavorite) {
                if (ContactsManagerHelper.getContactByIdentifier(zangiContact!!.identifire) != null) {
                    addToFavoriteLayout?.show()
                    addToFavoriteDivider?.show()
                }
            } else {
                addToFavoriteLayout?.hide()
                addToFavoriteDivider?.hide()
            }

            // The blocked lookup runs off the main thread, and the view update is posted back to
            // it.
            asyncThread {
                if (isBlockedNumbers()) {
                    mainThread { updateBlockedState(true) }
                } else {
                    mainThread { updateBlockedState(false) }
                }
            }

            contactListDivider?.show()
            createAdapter(zangiContact?.contactNumbers)
            updateNumberList(zangiContact as Contact)
            refreshCallButtons(isZangiContact())
            updateFunctionalButtons(isZangiContact())
            updateEnterInternalNumberViewVisibility(isZangiContact())

            // One asynchronous profile fetch is queued per number with a non-empty fullNumber, all
            // on requestServiceExecutor.
            if (zangiContact != null && zangiContact?.contactNumbers != null) {
                for (contactNumber in zangiContact!!.contactNumbers!!) {
                    if (contactNumber.fullNumber != null && contactNumber.fullNumber != "") {
                        ZangiProfileServiceImpl.GetUserProfileFromServerAsync(
                            contactNumber.fullNumber,
                            null
                        ).executeOnExecutor(
                            MainApplication.requestServiceExecutor
                        )
                    }
                }
            }
        }
    }

}
