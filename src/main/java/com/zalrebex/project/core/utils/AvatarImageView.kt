package com.zalrebex.project.core.utils

import android.content.Context
import android.graphics.drawable.ColorDrawable
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import com.zalrebex.project.R

/** The round avatar of a person or group, loaded by its key (a number, a contact id or a group id). */
class AvatarImageView(context: Context) : AppCompatImageView(context) {

    /** The key of the avatar shown. */
    var avatarKey: String? = null
        private set

    fun loadAvatar(key: String?) {
        loadAvatar(key, false)
    }

    fun loadAvatar(key: String?, isGroup: Boolean) {
        avatarKey = key
        setImageDrawable(ColorDrawable(ContextCompat.getColor(context, R.color.app_main_color)))
    }
}
