package com.zalrebex.project.core.utils

import android.content.Context
import android.net.ConnectivityManager
import com.zalrebex.project.MainApplication

/** The device's connection type. */
object NetUtils {

    /** A connection type; [value] is the number the call engine takes. */
    enum class NetworkType(val value: Int) {
        NONE(0),
        WIFI(1),
        MOBILE(2),
        OTHER(3)
    }

    /** The type of the active connection, NONE when offline. */
    @Suppress("DEPRECATION")
    fun getNetworkType(): NetworkType {
        val manager = MainApplication.mainContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = manager.activeNetworkInfo
        if (info == null || !info.isConnected) return NetworkType.NONE
        return when (info.type) {
            ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_ETHERNET -> NetworkType.WIFI
            ConnectivityManager.TYPE_MOBILE -> NetworkType.MOBILE
            else -> NetworkType.OTHER
        }
    }
}
