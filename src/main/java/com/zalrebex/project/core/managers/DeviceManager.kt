package com.zalrebex.project.core.managers

import android.os.Build

/** Facts about the device. */
object DeviceManager {
    /** The Android version and its API level, e.g. "15 (35)". */
    /** The device's language code, e.g. "en". */
    val getDeviceLanguage: String
        get() = java.util.Locale.getDefault().language

    fun getModelSDKString(): String = Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")"
}
