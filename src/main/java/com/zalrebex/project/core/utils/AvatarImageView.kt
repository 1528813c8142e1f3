package com.zalrebex.project.core.utils

import android.content.Context
import android.graphics.BitmapFactory
import androidx.appcompat.widget.AppCompatImageView
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl
import res.DrawableResources

/** A user's or group's round picture in the lists. */
class AvatarImageView(context: Context) : AppCompatImageView(context) {

    fun loadAvatar(number: String?) = loadAvatar(number, false)

    /** The user's saved picture when the app has one for [number], else the default picture; the group icon for groups. */
    fun loadAvatar(number: String?, isGroup: Boolean) {
        if (isGroup) {
            setImageResource(DrawableResources.ic_group_icon)
            return
        }
        val profiles = ZangiProfileServiceImpl.getInstance()
        val bitmap = if (number != null && profiles.isFileExist(number, true)) BitmapFactory.decodeFile(profiles.getProfileAvatarDir(number)) else null
        if (bitmap != null) setImageBitmap(bitmap) else setImageResource(DrawableResources.default_contact_avatar)
    }
}
