package com.zalrebex.project.core.managers

import android.os.Build

/** Facts about the device. */
object DeviceManager {
    /** The Android version and its API level, e.g. "15 (35)". */
    fun getModelSDKString(): String = Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")"
}
