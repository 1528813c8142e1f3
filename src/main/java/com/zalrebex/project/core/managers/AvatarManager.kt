/*
 * Keeps avatar and letter sizes in pixels and maps each AvatarSizeType to a size, a PNG file name
 * and a letter size. It also clears stored avatars. For any key, removal deletes the PNG files
 * under Contacts/<key>/ and the in-memory cache entries named key plus pixel size. The public
 * remove methods take a phone number, a contact's identifire or every contact linked to a
 * ContactNumber, and apply both removals to each key. CONFERENCE shares BIG's file name and size,
 * so it is cleared along with BIG.
 */
package com.zalrebex.project.core.managers

import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.services.impl.PathManager
import com.zalrebex.project.core.utils.CacheManager
import com.zalrebex.project.core.utils.ZangiFileUtils
import com.zalrebex.project.core.utils.contactutils.ContactList

import java.io.File

@Suppress("SameParameterValue")
object AvatarManager {
    /**
     * These sizes are converted from dp once, when the object is first used, so the main
     * application context must already be available by then.
     */
    val CONTACT_AVATAR_SIZE_GIFT_PREMIUM_LARGE = ZangiFileUtils.dpToPx(72, MainApplication.getMainContext())
    val CONTACT_AVATAR_SIZE_REACTION_SMALL = ZangiFileUtils.dpToPx(24, MainApplication.getMainContext())
    val CONTACT_AVATAR_SIZE_SMALL = ZangiFileUtils.dpToPx(40, MainApplication.getMainContext())
    val CONTACT_AVATAR_SIZE_MIDDLE = ZangiFileUtils.dpToPx(50, MainApplication.getMainContext())
    val CONTACT_AVATAR_SIZE_BIG = ZangiFileUtils.dpToPx(57, MainApplication.getMainContext())
    val CONTACT_LETTER_TEXT_SMALL_AND_MIDDLE = ZangiFileUtils.dpToPx(14, MainApplication.getMainContext())
    val CONTACT_LETTER_TEXT_BIG = ZangiFileUtils.dpToPx(19, MainApplication.getMainContext())

    /**
     * Clears avatars under the number itself and, if a contact matches the number or email within
     * the given extensionId, under that contact's identifire as well.
     */
    fun removeProfileImageCache(number: String?, extensionId: String? = null) {
        if (number == null) {
            return
        }
        removeAvatarFromStorage(number)
        removeAvatarFromCachManager(number)
        val contact = ContactList.getContactByFullNumberOrEmail(number, extensionId)
        if (contact != null) {
            val identifire = contact.identifire
            removeAvatarFromStorage(identifire)
            removeAvatarFromCachManager(identifire)
        }
    }

    /**
     * A ContactNumber can belong to several contacts, so each contact's identifire is cleared too.
     */
    fun removeProfileImageCacheByContactNumber(number: ContactNumber?) {
        if (number == null) {
            return
        }
        removeAvatarFromStorage(number.fullNumber)
        removeAvatarFromCachManager(number.fullNumber)
        for (contact in number.contacts) {
            val identifire = contact.identifire
            removeAvatarFromStorage(identifire)
            removeAvatarFromCachManager(identifire)
        }
    }

    /**
     * Cache keys are the key followed by the pixel size. For example, if SMALL is 80 px, key "abc"
     * becomes "abc80".
     */
    fun removeAvatarFromCachManager(number: String?) {
        if (number == null) {
            return
        }
        // CONFERENCE is not listed because its size equals BIG, so the BIG key already covers it.
        CacheManager.removeFromCache(number + getAvatarSize(AvatarSizeType.SMALL))
        CacheManager.removeFromCache(number + getAvatarSize(AvatarSizeType.BIG))
        CacheManager.removeFromCache(number + getAvatarSize(AvatarSizeType.MIDDLE))
        CacheManager.removeFromCache(number + getAvatarSize(AvatarSizeType.REACTION_SMALL))
    }

    fun removeAvatarFromStorage(number: String?) {
        if (number == null) {
            return
        }
        
        // A missing file only makes delete return false, which is ignored, so keys without avatars
        // pass through without error.
        val file = File(getContactsAvatarDir(number, AvatarSizeType.BIG))
        file.delete()
        val file1 = File(getContactsAvatarDir(number, AvatarSizeType.MIDDLE))
        file1.delete()

        val file2 = File(getContactsAvatarDir(number, AvatarSizeType.SMALL))
        file2.delete()
        File(getContactsAvatarDir(number, AvatarSizeType.REACTION_SMALL)).delete()

    }

    /**
     * Same as removeProfileImageCache but without the contact lookup, so only this exact key is
     * cleared.
     */
    fun removeContactAvatarForRecalculate(number: String?) {
        if (number == null) {
            return
        }
        removeAvatarFromStorage(number)
        removeAvatarFromCachManager(number)
    }

    fun getAvatarSize(sizeType: AvatarSizeType): Int {
        return when (sizeType) {
            AvatarSizeType.REACTION_SMALL -> CONTACT_AVATAR_SIZE_REACTION_SMALL
            AvatarSizeType.SMALL -> CONTACT_AVATAR_SIZE_SMALL
            AvatarSizeType.MIDDLE -> CONTACT_AVATAR_SIZE_MIDDLE
            AvatarSizeType.BIG -> CONTACT_AVATAR_SIZE_BIG
            AvatarSizeType.CONFERENCE -> CONTACT_AVATAR_SIZE_BIG
        }
    }

    fun getContactsAvatarDir(key: String, sizeType: AvatarSizeType): String {
        // For key "abc" and SMALL this gives PROFILE_IMAGE_DIR + "Contacts/abc/avatar_small.png";
        // no separator is added after PROFILE_IMAGE_DIR.
        return PathManager.PROFILE_IMAGE_DIR + "Contacts/" + key + "/" + getAvatarExtansionName(sizeType) + ".png"
    }

    fun getAvatarExtansionName(sizeType: AvatarSizeType): String {
        return when (sizeType) {
            AvatarSizeType.REACTION_SMALL -> "avatar_reaction_small"
            AvatarSizeType.SMALL -> "avatar_small"
            AvatarSizeType.MIDDLE -> "avatar_middle"
            AvatarSizeType.BIG -> "avatar_big"
            AvatarSizeType.CONFERENCE -> "avatar_big"
        }
    }

    /**
     * SMALL and MIDDLE share one letter size, while BIG and CONFERENCE share another.
     * REACTION_SMALL returns the 24 dp avatar size itself.
     */
    fun getLetterSize(sizeType: AvatarSizeType): Int {
        return when (sizeType) {
            AvatarSizeType.SMALL -> {
                CONTACT_LETTER_TEXT_SMALL_AND_MIDDLE
            }
            AvatarSizeType.MIDDLE -> {
                CONTACT_LETTER_TEXT_SMALL_AND_MIDDLE
            }
            AvatarSizeType.BIG -> {
                CONTACT_LETTER_TEXT_BIG
            }
            AvatarSizeType.REACTION_SMALL -> {
                CONTACT_AVATAR_SIZE_REACTION_SMALL
            }
            AvatarSizeType.CONFERENCE -> {
                CONTACT_LETTER_TEXT_BIG
            }
        }
    }

}
