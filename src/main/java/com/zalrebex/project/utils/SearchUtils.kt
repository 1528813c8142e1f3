package com.zalrebex.project.utils

import com.zalrebex.project.core.utils.AppUserManager

/** Who the searches and member lookups are made for. */
object SearchUtils {

    /** The signed-in user's username (the number the user is known by in chats), null when signed out. */
    fun getUsername(): String? = AppUserManager.getUserNumber()
}
