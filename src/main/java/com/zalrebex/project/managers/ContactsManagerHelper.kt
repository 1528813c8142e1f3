/*
 * Builds contact avatars and keeps screen-wide contact state in one singleton. getContactAvatar
 * takes a recent group, a contact or a contact-info model. It tries stored profile pictures,
 * native address-book photos and profile data in turn. When it has letters but no picture, it
 * falls back to a generated initials tile. initalisate registers NotificationCenter observers that
 * react to a changed profile picture: they drop stale avatar files and EsyLoader cache entries and
 * tell ConversationManager, and sendBroadcastForUpdateSingleItem posts one of the notifications
 * they handle. The mutable fields hold the current contact, conversation and recent group, and
 * resetContactManager clears most of them together.
 */
package com.zalrebex.project.managers

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.model.ModelForContactInfoFragment
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.model.recent.ZangiRecentGroup
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.services.impl.StorageService
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl
import com.zalrebex.project.core.utils.InitialsAvatarBitmap
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.core.utils.ZangiFileUtils
import com.zalrebex.project.core.utils.contactutils.ContactList
import com.zalrebex.project.core.utils.contactutils.Utils
import com.zalrebex.project.core.utils.mainThread
import com.zalrebex.project.items.MultiSelectListItem
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.utils.EsyLoader
import com.zalrebex.project.utils.ProjectUtils
import java.util.regex.Pattern

object ContactsManagerHelper {
    private val TAG = ContactsManagerHelper::class.java.canonicalName

    /**
     * Matches any text with no digits, so on a single character it is true for everything except
     * 0-9; paired with !isLetter() below, it flags names that begin with a symbol, which then get
     * no initials. Because regexWOAlphabet is a const, its value is inlined, so declaring it below
     * this line does not matter.
     */
    private var patternsForNumbers: Pattern = Pattern.compile(regexWOAlphabet)

    private const val regexWOAlphabet = "[^0-9]*"

    var isRecentInfo: Boolean = false

    /**
     * getContactAvatar reads displayName from this field, not from its argument, when a
     * ModelForContactInfoFragment has no stored profile.
     */
    var contactInfo: ModelForContactInfoFragment? = null
    var zangiCurrentContact: Contact? = null
    var zangiCurrentContactId: String? = null

    var currentConversation: Conversation? = null
    /**
     * Private and only ever cleared, by resetContactManager.
     */
    private var zangiCurrentConversationJid: String? = null

    var zangiRecentGroup: ZangiRecentGroup? = null
    /**
     * Not cleared by resetContactManager, unlike zangiRecentGroup.
     */
    var zangiRecentGroupPosition: Int? = null

    var downloadBlockedContacts = false

    var multiSelectListItem: MultiSelectListItem? = null

    /**
     * getContactAvatar declares its own local bitmap and never reads or writes this field.
     */
    var bitmap: Bitmap? = null

    // Returns the avatar (a stored picture or a generated initials tile), a flag that is false only
    // when an initials tile was generated, and an empty string.
    fun getContactAvatar(hostObject: Any?,
                         imageWidthSize: Int,
                         textSize: Int): Triple<Bitmap?, Boolean, String> {

        // Local result; it shadows the bitmap field of the object.
        var bitmap: Bitmap? = null
        var letter = ""
        var profileImageWasNotFound = false
        // Parsed to Long as the seed for the initials tile; it stays null, giving seed 0, for
        // Contact hosts and for non-numeric recent groups.
        var type: String? = null
        var identifire: String? = null
        // A null host, or one of none of the three handled types, leaves bitmap null and letter
        // empty, so the result is (null, true, "").
        if (hostObject != null) {
            when (hostObject) {
                is ZangiRecentGroup -> {

                    letter = " "
                    // The picture lookup runs only for a numeric display number. It tries the
                    // image-directory file rotated by its EXIF orientation, then the
                    // avatar-directory file unrotated, then the native photo of the contact
                    // matched by number without '+' or by email.
                    if (hostObject.displayNumber != null && ProjectUtils.isNumeric(hostObject.displayNumber)) {

                        type = hostObject.displayNumber.replace("+", "")

                        var viewBitmap = BitmapFactory.decodeFile(ZangiProfileServiceImpl.getInstance().getProfileAvatarImageDir(hostObject.displayNumber), BitmapFactory.Options())

                        if (viewBitmap == null) {
                            viewBitmap = BitmapFactory.decodeFile(ZangiProfileServiceImpl.getInstance().getProfileAvatarDir(hostObject.displayNumber), BitmapFactory.Options())
                            // When the image directory has no file, getUserProfileFullSizeImage is
                            // also called for the number, besides reading the avatar directory.
                            ZangiProfileServiceImpl.getInstance().getUserProfileFullSizeImage(hostObject.displayNumber)
                        } else {
                            viewBitmap = ZangiFileUtils.rotateBitmap(viewBitmap, ZangiFileUtils.getExifOrientation(ZangiProfileServiceImpl.getInstance().getProfileAvatarImageDir(hostObject.displayNumber)))
                        }

                        if (viewBitmap == null) {
                            val nativeContact = ContactList.getContactByFullNumberOrEmail(hostObject.displayNumber.replace("+", ""), hostObject.displayEmail)
                            if (nativeContact != null) {
                                identifire = nativeContact.getIdentifire()
                                viewBitmap = openPhoto(identifire!!, imageWidthSize)
                            }
                        }
                        bitmap = viewBitmap
                    }
                    // The profile lookup runs even for non-numeric display numbers, so initials
                    // can still come from a profile.
                    val contactProfile = ZangiProfileServiceImpl.getInstance().getUserProfile(hostObject.displayNumber)
                    if (contactProfile != null) {

                        // With both names, the result is first+last initial, e.g. "John" and
                        // "Smith" give "JS". A first name starting with a character that is
                        // neither digit nor letter, such as "#team", gives an empty string and so
                        // no tile.
                        letter = if (TextUtils.isEmpty(contactProfile.firstName).not() && TextUtils.isEmpty(contactProfile.lastName).not()) {
                            val temp = contactProfile.firstName.trim()
                            if (temp.isNotEmpty() && patternsForNumbers.matcher(temp[0].toString()).matches() && !temp[0].isLetter()) {
                                ""
                            } else contactProfile.firstName[0].toString() + contactProfile.lastName[0].toString()
                        } else if (TextUtils.isEmpty(contactProfile.firstName).not()) {
                            val temp = contactProfile.firstName.trim()
                            if (temp.isNotEmpty() && patternsForNumbers.matcher(temp[0].toString()).matches() && !temp[0].isLetter() || contactProfile.firstName == " ") {
                                ""
                            } else {
                                // Splitting on single spaces keeps inner empty words, so "Anna
                                // Maria" with two spaces yields [Anna, , Maria]; tempArr[1] is
                                // then empty and only "A" is returned.
                                val tempArr = contactProfile.firstName.trim().split(" ".toRegex(), 0).dropLastWhile { it.isEmpty() }.toTypedArray()
                                if (tempArr.isNotEmpty()) {
                                    // A second word starting with a letter adds its initial, e.g.
                                    // "Anna Maria" gives "AM", as in the ModelForContactInfoFragment
                                    // branch.
                                    if (tempArr.size > 1 && TextUtils.isEmpty(tempArr[1]).not() && tempArr[1][0].isLetter()) {
                                        tempArr[0][0].toString() + tempArr[1][0]
                                    } else tempArr[0][0].toString()
                                } else ""
                            }
                        } else {
                            ""
                        }
                        // A profile image is tried only when no stored or native picture was
                        // found. For a profile whose img is empty, deleteFileIfExist is called for
                        // its key instead.
                        if (bitmap == null) {
                            if (contactProfile.img != null && contactProfile.img.isNotEmpty()) {
                                bitmap = BitmapFactory.decodeFile(ZangiProfileServiceImpl.getInstance().getProfileAvatarDir(contactProfile.key), BitmapFactory.Options())

                            } else {
                                ZangiProfileServiceImpl.getInstance().deleteFileIfExist(contactProfile.key, true)
                            }
                        }
                    } else {
                        // No profile means no initials, so unless a picture was found the caller
                        // gets a null bitmap.
                        letter = ""
                    }
                }

                is Contact -> {
                    // Numbers are tried in order, and the loop stops at the first one that yields
                    // a bitmap; an empty number list goes straight to the native photo.
                    val contactNumberList = hostObject.getContactNumbers()

                    for (contactNumber in contactNumberList) {
                        try {
                            val viewBitmap = BitmapFactory.decodeFile(ZangiProfileServiceImpl.getInstance().getProfileAvatarImageDir(contactNumber.fullNumber), BitmapFactory.Options())

                            bitmap = if (viewBitmap == null) {
                                // This fallback uses the contact's ppUriSuffix, not the current
                                // number, so it reads the same file for every number in the list.
                                BitmapFactory.decodeFile(ZangiProfileServiceImpl.getInstance().getProfileAvatarDir(hostObject.getPpUriSuffix()), BitmapFactory.Options())
                            } else {
                                ZangiFileUtils.rotateBitmap(viewBitmap, ZangiFileUtils.getExifOrientation(ZangiProfileServiceImpl.getInstance().getProfileAvatarImageDir(contactNumber.fullNumber)))
                            }

                        } catch (e: OutOfMemoryError) {
                            // An OutOfMemoryError while decoding is only logged; bitmap stays null
                            // and the next number is tried.
                            Log.i(TAG, "error -> " + e.message)
                        }

                        if (bitmap != null){
                            break
                        }
                    }
                    if (bitmap == null) {
                        // An absent suffix becomes "", which fails the non-empty check before the
                        // startsWith match below.
                        val contactPpUriSuffix = if (hostObject.getPpUriSuffix() == null) "" else hostObject.getPpUriSuffix() ?: ""

                        //set bitmap from native contact
                        bitmap = hostObject.getAvatar(imageWidthSize)
                        if (bitmap == null) {

                            // With first and last name both present, "Mary" and "Ortiz" give "MO",
                            // while a last name starting with a non-letter, such as "(work)",
                            // gives just "M".
                            letter = if (TextUtils.isEmpty(hostObject.getFirstName()).not() && TextUtils.isEmpty(hostObject.getLastName()).not()) {
                                val temp = hostObject.getFirstName().trim()
                                if (temp.isNotEmpty() && patternsForNumbers.matcher(temp[0].toString()).matches() && !temp[0].isLetter()) {
                                    ""
                                } else {
                                    val lastName: String = hostObject.getLastName() ?: ""
                                    val firstName: String = hostObject.getFirstName() ?: ""
                                    if (lastName == "" || lastName.trim().isNotEmpty() && !lastName.trim()[0].isLetter()) {
                                        firstName[0].toString()
                                    } else if (firstName != "") {
                                        if (lastName != "") {
                                            firstName[0].toString() + lastName[0]
                                        } else firstName[0].toString()
                                    } else ""
                                }

                            } else if (TextUtils.isEmpty(hostObject.getFirstName()).not() && !Utils.isNumber(hostObject.getName().replace("+", ""))) {
                                // Used when there is only a first name and the full name is not a
                                // bare number. Initials come from the first two words of
                                // getName(), e.g. "John Smith" gives "JS", and the second word
                                // counts only if it starts with a letter.
                                val temp = hostObject.getFirstName().trim()

                                val temp2 = hostObject.getName().trim()
                                // Empty when the first name starts with a non-digit and the full
                                // name starts with a non-letter, such as a leading symbol.
                                if (temp.isNotEmpty() && temp2.isNotEmpty() && patternsForNumbers.matcher(temp[0].toString()).matches() && !temp2[0].isLetter()) {
                                    ""
                                } else {
                                    val tempArr = if (hostObject.getName() != null) {
                                        hostObject.getName().trim().split(" ".toRegex(), 0).dropLastWhile { it.isEmpty() }.toTypedArray()
                                    } else {
                                        null
                                    }
                                    if (tempArr != null && tempArr.isNotEmpty()) {
                                        var nameLetters = if (TextUtils.isEmpty(tempArr[0]).not()) {
                                            tempArr[0][0].toString()
                                        } else ""
                                        if (tempArr.size > 1 && TextUtils.isEmpty(tempArr[1]).not() && tempArr[1][0].isLetter()) {
                                            nameLetters += tempArr[1][0]
                                        }
                                        nameLetters
                                    } else ""
                                }
                            } else {
                                // In the remaining case, a display name that is all digits after
                                // dropping '+' is turned into an E.164 number without '+', using
                                // the stored zip code; any other name gives no initials.
                                if (Utils.isNumber(hostObject.getDisplayNameWithoutNumber().replace("+", ""))) {
                                    val entryZipCode = ZangiEngineUtils.getZipCode()
                                    val nativeContactNumber = ZangiEngineUtils.getE164WithoutPlus(hostObject.getDisplayNameWithoutNumber(), entryZipCode, false)

                                    // When that number starts with the contact's ppUriSuffix, the
                                    // profile stored under the suffix supplies the picture and the
                                    // initials. Otherwise the first character of the display name
                                    // is the tile letter, e.g. "5551234" gives "5".
                                    if (TextUtils.isEmpty(nativeContactNumber).not() && TextUtils.isEmpty(contactPpUriSuffix).not() && nativeContactNumber!!.startsWith(contactPpUriSuffix)) {

                                        val contactProfile = if (TextUtils.isEmpty(contactPpUriSuffix).not()) {
                                            ZangiProfileServiceImpl.getInstance().getUserProfile(contactPpUriSuffix)
                                        } else {
                                            null
                                        }

                                        if (contactProfile != null) {
                                            // A picture found here also prevents the tile, even
                                            // though the letters are still computed below.
                                            if (contactProfile.img != null && contactProfile.img.isNotEmpty()) {
                                                bitmap = BitmapFactory.decodeFile(ZangiProfileServiceImpl.getInstance().getProfileAvatarDir(contactProfile.key), BitmapFactory.Options())
                                            } else {
                                                ZangiProfileServiceImpl.getInstance().deleteFileIfExist(contactProfile.key, true)
                                            }
                                        }

                                        if (contactProfile != null) {
                                            // The first-name initial is used unless the name
                                            // starts with a symbol, and the last-name initial is
                                            // added when it starts with a letter; "Lee" with no
                                            // last name gives "L".
                                            var profileLetters = if (TextUtils.isEmpty(contactProfile.firstName).not()) {
                                                val temp3 = contactProfile.firstName.trim()
                                                if (temp3.isNotEmpty() && patternsForNumbers.matcher(temp3[0].toString()).matches() && !temp3[0].isLetter()) {
                                                    ""
                                                } else {
                                                    contactProfile.firstName[0].toString()
                                                }
                                            } else {
                                                ""
                                            }

                                            if (TextUtils.isEmpty(contactProfile.lastName).not() && contactProfile.lastName[0].isLetter()) {
                                                profileLetters += contactProfile.lastName[0]
                                            }
                                            profileLetters
                                        } else ""

                                    } else hostObject.getDisplayNameWithoutNumber()[0].toString()
                                } else ""
                            }
                        }
                    }
                }

                is ModelForContactInfoFragment -> {

                    // The picture lookup needs a display number; without one, only initials are
                    // attempted.
                    if (TextUtils.isEmpty(hostObject.displayNumber).not()) {
                        // An empty identifier falls back to the display number, but only if that
                        // number is numeric; otherwise type is null.
                        type = if (hostObject.identifier == "")
                            if (ZangiFileUtils.isNumeric(hostObject.displayNumber))
                                hostObject.displayNumber
                            else
                                null
                        else
                            hostObject.identifier

                        val contact = StorageService.getContactByIdentifire(type)

                        // The contact's ppUriSuffix selects the picture files: the image directory
                        // first (EXIF-rotated), then the avatar directory. If that finds nothing,
                        // the same two files are tried by display number.
                        bitmap = if (contact != null && contact.getPpUriSuffix() != null) {
                            var viewBitmap = BitmapFactory.decodeFile(ZangiProfileServiceImpl.getInstance().getProfileAvatarImageDir(contact.getPpUriSuffix()), BitmapFactory.Options())

                            if (viewBitmap == null) {
                                viewBitmap = BitmapFactory.decodeFile(ZangiProfileServiceImpl.getInstance().getProfileAvatarDir(contact.getPpUriSuffix()), BitmapFactory.Options())
                                ZangiProfileServiceImpl.getInstance().getUserProfileFullSizeImage(contact.getPpUriSuffix())
                            } else {
                                viewBitmap = ZangiFileUtils.rotateBitmap(viewBitmap, ZangiFileUtils.getExifOrientation(ZangiProfileServiceImpl.getInstance().getProfileAvatarImageDir(contact.getPpUriSuffix())))
                            }
                            viewBitmap
                        } else null

                        if (bitmap == null) {
                            var viewBitmap = BitmapFactory.decodeFile(ZangiProfileServiceImpl.getInstance().getProfileAvatarImageDir(hostObject.displayNumber), BitmapFactory.Options())
                            if (viewBitmap == null) {
                                viewBitmap = BitmapFactory.decodeFile(ZangiProfileServiceImpl.getInstance().getProfileAvatarDir(hostObject.displayNumber), BitmapFactory.Options())
                                ZangiProfileServiceImpl.getInstance().getUserProfileFullSizeImage(hostObject.displayNumber)
                            } else {
                                viewBitmap = ZangiFileUtils.rotateBitmap(viewBitmap, ZangiFileUtils.getExifOrientation(ZangiProfileServiceImpl.getInstance().getProfileAvatarImageDir(hostObject.displayNumber)))
                            }
                            bitmap = viewBitmap
                        }
                    }

                    val contactProfile = ZangiProfileServiceImpl.getInstance().getUserProfile(hostObject.displayNumber)
                    if (contactProfile != null) {

                        // Unlike the recent-group branch, with both names the last initial is
                        // added only when it is a letter, so "Ann" and "2nd" give "A".
                        letter = if (TextUtils.isEmpty(contactProfile.firstName).not() && TextUtils.isEmpty(contactProfile.lastName).not()) {
                            val temp = contactProfile.firstName.trim()
                            if (temp.isNotEmpty() && patternsForNumbers.matcher(temp[0].toString()).matches() && !temp[0].isLetter()) {
                                ""
                            } else {
                                if (contactProfile.lastName[0].isLetter())
                                    contactProfile.firstName[0].toString() + contactProfile.lastName[0]
                                else
                                    contactProfile.firstName[0].toString()
                            }
                        } else if (TextUtils.isEmpty(contactProfile.firstName).not()) {
                            val temp = contactProfile.firstName.trim()
                            if (temp.isNotEmpty() && patternsForNumbers.matcher(temp[0].toString()).matches() && !temp[0].isLetter()) {
                                ""
                            } else {
                                val strArray = temp.split(" ".toRegex(), 0).dropLastWhile { it.isEmpty() }.toTypedArray()
                                if (strArray.isNotEmpty()) {
                                    if (strArray.size > 1 && !TextUtils.isEmpty(strArray[1]) && strArray[1][0].isLetter()) {
                                        strArray[0][0].toString() + strArray[1][0]
                                    } else strArray[0][0].toString()
                                } else ""
                            }
                        } else {
                            ""
                        }

                        if (bitmap == null) {
                            if (contactProfile.img != null && contactProfile.img.isNotEmpty()) {
                                bitmap = BitmapFactory.decodeFile(ZangiProfileServiceImpl.getInstance().getProfileAvatarDir(contactProfile.key), BitmapFactory.Options())
                            } else {
                                ZangiProfileServiceImpl.getInstance().deleteFileIfExist(contactProfile.key, true)
                            }
                        }
                    } else {
                        // Without a profile, initials come from the shared contactInfo field
                        // rather than from hostObject. If that field is null or its name is blank,
                        // letter is empty and no tile is made.
                        val displayName = contactInfo?.displayName
                        letter = if (TextUtils.isEmpty(displayName).not() && contactInfo!!.displayName.trim().isNotEmpty()) {
                            val temp3 = contactInfo!!.displayName.trim()
                            // Unlike the other branches, a name starting with a symbol yields a
                            // single space. Because it is non-empty, a tile is still generated and
                            // the flag stays false.
                            if (temp3.isNotEmpty() && patternsForNumbers.matcher(temp3[0].toString()).matches() && !contactInfo!!.displayName.trim()[0].isLetter()) {
                                " "
                            } else {
                                val strArray = contactInfo!!.displayName.trim().split(" ".toRegex(), 0).dropLastWhile { it.isEmpty() }.toTypedArray()
                                if (strArray.isNotEmpty()) {
                                    if (strArray.size > 1 && !TextUtils.isEmpty(strArray[1]) && strArray[1][0].isLetter()) {
                                        strArray[0][0].toString() + strArray[1][0]
                                    } else strArray[0][0].toString()
                                } else ""

                            }
                        } else ""
                    }
                }

            }
        }

        // The tile is made only when no picture was found and letters exist. Its seed is type as a
        // Long, or 0 when type is null, and the tile goes through ProjectUtils.getCroppedBitmap
        // before being returned.
        if(bitmap == null && letter.isNotEmpty()){
            val tempTile = InitialsAvatarBitmap(MainApplication.mainContext, true).getLetterTile(letter, type?.toLong() ?: 0L, textSize)
            bitmap = ProjectUtils.getCroppedBitmap(tempTile!!)!!
        } else {
            // This branch is reached both when a picture was found and when there are no letters,
            // so true alone does not mean the bitmap is null.
            profileImageWasNotFound = true
        }
        return Triple(bitmap, profileImageWasNotFound, "")
    }

    /**
     * Registers the avatar-refresh observers; until it has run, they do not exist to handle posted
     * notifications.
     */
    fun initalisate() {
        initBroadcastForUpdateSingleItem()
    }

    private fun initBroadcastForUpdateSingleItem() {

        // One observer covers four notification types. It acts only on Intent payloads and does
        // nothing unless the number extra is non-empty.
        mainThread {
            NotificationCenter.addObserver(
                this, { data ->
                    val intent = (data as? Intent?) ?: return@addObserver
                    // The work is handed to mainExecutor2 rather than run inside the observer
                    // callback.
                    MainApplication.mainExecutor2.execute(Runnable {
                        val number = intent.getStringExtra("com.vrmessaging.vrapp.PROFILE_PICTURE_USER_NUMBER")
                        if (!TextUtils.isEmpty(number)) {
                            Log.d(TAG.toString(), "initBroadcastForUpdateSingleItem number = $number")
                            val profile = ZangiProfileServiceImpl.getInstance().getUserProfile(number)
                            // If the profile is missing or lists no image, the number's avatar
                            // directory is deleted. Either way, the number's EsyLoader entry is
                            // then evicted and ConversationManager is told the profile changed.
                            if (TextUtils.isEmpty(profile?.img)) {
                                ZangiProfileServiceImpl.getInstance().deleteProfileAvatarDir(number)
                            }
                            if (number != null) EsyLoader.removeFromCache(number)
                            ConversationManager.profileChanged(number)
                        }
                    })
                },
                NotificationCenter.NotificationType.PROFILE_PICTURE_INTENT,
                NotificationCenter.NotificationType.UPDATE_CONTACT_AFTER_NATIVE_CHANGE,
                NotificationCenter.NotificationType.REMOVE_SINGLE_PROFILE_AVATAR_FROM_CACHE,
                NotificationCenter.NotificationType.UPDATE_SINGLE_CONTACT_AVATAR
            )
        }

        // This second observer is registered on the main looper: directly when already on it,
        // otherwise by posting to a main-thread Handler.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            notificationCenterAddObserver()
        } else {
            val h = Handler(Looper.getMainLooper())
            h.post {
                notificationCenterAddObserver()
            }
        }
    }

    private fun notificationCenterAddObserver() {
        NotificationCenter.addObserver(
            this, NotificationCenter.NotificationType.REMOVE_BITMAP_FROM_CACHE, { data ->
                val number = data as String
                EsyLoader.removeFromCache(number)
                val zipCode = ZangiEngineUtils.getZipCode()
                // The E.164 form without '+', built with the stored zip code, is evicted too, so
                // cache entries keyed by either form are dropped.
                val fullNumber = ZangiEngineUtils.getE164WithoutPlus(number, zipCode, true)
                if (fullNumber != null) {
                    EsyLoader.removeFromCache(fullNumber)
                }
            }
        )
    }

    /**
     * Returns the stored contact's avatar at the given width, or null when no contact matches the
     * identifier.
     */
    fun openPhoto(identifier: String, imageWidthSize: Int): Bitmap? {
        var openPhoto: Bitmap? = null
        val contact = StorageService.getContactByIdentifire(identifier)
        if (contact != null) {
            openPhoto = contact.getAvatar(imageWidthSize)
        }
        return openPhoto
    }

    /**
     * Asks the profile service to fetch this number's profile from the server.
     */
    fun checkContactProfile(fullNumber: String) {
        ZangiProfileServiceImpl.getInstance().getUserProfileFromServer(fullNumber)
    }

    /**
     * Repeats the single-number request for each entry; an empty list does nothing.
     */
    fun checkContactProfile(fullNumbers: List<String>) {
        for (fullNumber in fullNumbers){
            checkContactProfile(fullNumber)
        }
    }

    /**
     * Passes the identifier, null included, straight to StorageService.getContactByIdentifire.
     */
    fun getContactByIdentifier(identifier: String?): Contact? {
        return StorageService.getContactByIdentifire(identifier)
    }

    /**
     * Clears the current contact, conversation and recent-group state; zangiRecentGroupPosition,
     * downloadBlockedContacts, multiSelectListItem and bitmap keep their values.
     */
    fun resetContactManager() {
        contactInfo = null
        zangiCurrentContact = null
        zangiCurrentContactId = null
        currentConversation = null
        zangiCurrentConversationJid = null

        zangiRecentGroup = null
        isRecentInfo = false
    }

    /**
     * Collects the non-empty emails in list order; a null list gives an empty list.
     */
    fun getEmailsFromContactNumbers(contactNumberList: List<ContactNumber>?): List<String> {
        if (contactNumberList == null) return ArrayList()

        val emails = ArrayList<String>()
        for (number in contactNumberList) {
            if (number.email == null || number.email == "") continue
            emails.add(number.email!!)
        }

        return emails
    }

    /**
     * Entries that have an email are skipped, so each entry lands in at most one of the two lists.
     * For example, entries (email only), (number "123") and (empty number) give ["123"] here,
     * while the email goes to getEmailsFromContactNumbers.
     */
    fun getFullNumbersFromContactNumbers(contactNumberList: List<ContactNumber>?): List<String> {
        if (contactNumberList == null) return ArrayList()

        val numbers = ArrayList<String>()
        for (number in contactNumberList) {
            if (number.email != null && number.email != "") continue
            val fullNumber = number.fullNumber
            if (fullNumber == null || fullNumber == "") continue
            numbers.add(fullNumber)
        }

        return numbers
    }

    /**
     * Posts UPDATE_SINGLE_CONTACT_AVATAR with the number under the extra key that the observer in
     * initBroadcastForUpdateSingleItem reads. That observer then evicts the cached avatar and
     * notifies ConversationManager.
     */
    fun sendBroadcastForUpdateSingleItem(number: String) {
        val intent = Intent()
        intent.putExtra("com.vrmessaging.vrapp.PROFILE_PICTURE_USER_NUMBER", number)
        NotificationCenter.postNotificationName(NotificationCenter.NotificationType.UPDATE_SINGLE_CONTACT_AVATAR, intent)
    }
}
