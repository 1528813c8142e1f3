package com.zalrebex.project.core.utils

import android.content.Context
import android.graphics.BitmapFactory
import androidx.appcompat.widget.AppCompatImageView
import com.zalrebex.project.core.managers.AvatarManager
import com.zalrebex.project.core.managers.AvatarSizeType
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.recent.ZangiRecentGroup
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl
import com.zalrebex.project.core.utils.contactutils.ContactList
import com.zalrebex.project.managers.ContactsManagerHelper
import com.zalrebex.project.utils.EsyLoader
import res.DrawableResources

/** A user's or group's round picture in the lists. */
class AvatarImageView(context: Context) : AppCompatImageView(context) {

    fun loadAvatar(number: String?) = loadAvatar(number, false)

    /**
     * The user's saved picture when the app has one for [number], else the avatar of its phone contact (or of its
     * server profile) as [loadAvatar] draws it; the group icon for groups.
     */
    fun loadAvatar(number: String?, isGroup: Boolean) {
        if (isGroup) {
            setImageResource(DrawableResources.ic_group_icon)
            return
        }
        val profiles = ZangiProfileServiceImpl.getInstance()
        val bitmap = if (number != null && profiles.isFileExist(number, true)) BitmapFactory.decodeFile(profiles.getProfileAvatarDir(number)) else null
        if (bitmap != null) {
            setImageBitmap(bitmap)
            return
        }
        val contact = ContactList.getContactByFullNumberOrEmail(number, null)
        loadAvatar(contact ?: ZangiRecentGroup().apply { displayNumber = number ?: "" }, contact?.getIdentifire() ?: number ?: "")
    }

    /** A phone contact's avatar: its saved or phone picture, else its initials on a colour. */
    fun loadAvatar(contact: Contact) = loadAvatar(contact, contact.getIdentifire() ?: "")

    /**
     * The picture ContactsManagerHelper finds for [host], else its initials on a colour, else the default picture.
     * Initials are kept in the pictures cache under [key] and the size (AvatarManager clears them there).
     */
    private fun loadAvatar(host: Any, key: String) {
        val size = AvatarManager.getAvatarSize(AvatarSizeType.SMALL)
        val cacheKey = key + size
        EsyLoader.getFromCache(cacheKey)?.let { setImageBitmap(it); return }
        val (bitmap, isPicture) = ContactsManagerHelper.getContactAvatar(host, size, AvatarManager.getLetterSize(AvatarSizeType.SMALL))
        if (bitmap == null) {
            setImageResource(DrawableResources.default_contact_avatar)
            return
        }
        if (!isPicture && key.isNotEmpty()) EsyLoader.putInCache(cacheKey, bitmap)
        setImageBitmap(bitmap)
    }
}
