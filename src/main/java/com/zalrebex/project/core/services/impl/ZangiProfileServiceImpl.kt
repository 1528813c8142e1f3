package com.zalrebex.project.core.services.impl

import com.google.gson.Gson
import com.zalrebex.project.core.model.contact.Profile

/** The signed-in user's own profile, kept in the settings. */
class ZangiProfileServiceImpl private constructor() {

    var myProfile: Profile?
        get() = ZangiConfigurationService.getString(MY_PROFILE, null)?.let { Gson().fromJson(it, Profile::class.java) }
        set(profile) = ZangiConfigurationService.putString(MY_PROFILE, profile?.let { Gson().toJson(it) }, true)

    companion object {
        private const val MY_PROFILE = "MY_PROFILE"
        private val instance = ZangiProfileServiceImpl()

        @JvmStatic
        fun getInstance() = instance
    }
}
