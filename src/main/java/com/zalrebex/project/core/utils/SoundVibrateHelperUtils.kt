package com.zalrebex.project.core.utils

import com.zalrebex.project.core.services.impl.StorageService

/** The notification sound and vibration settings, kept as the texts "true"/"false" in the user settings. */
object SoundVibrateHelperUtils {

    fun setSettings(key: String, value: String) {
        StorageService.setSettings(key, value)
    }

    /** The setting [key], [defaultValue] when it was never set. */
    fun getSettings(key: String, defaultValue: Boolean): Boolean = StorageService.getBooleanSetting(key, defaultValue)
}
