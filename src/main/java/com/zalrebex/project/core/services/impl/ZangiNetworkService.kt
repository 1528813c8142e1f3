package com.zalrebex.project.core.services.impl

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.utils.NotificationCenter

/** The device's connection: whether it is online, and events when that changes. */
object ZangiNetworkService {

    private val connectivityManager: ConnectivityManager
        get() = MainApplication.mainContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    @JvmStatic
    fun isOnline(): Boolean = connectivityManager.activeNetworkInfo?.isConnected == true

    /** Posts INTERNET_CONECTED and INTERNET_CONECTION_FAILED as the default network comes and goes. */
    fun start() {
        connectivityManager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                NotificationCenter.postNotificationName(NotificationCenter.NotificationType.INTERNET_CONECTED, null)
            }

            override fun onLost(network: Network) {
                NotificationCenter.postNotificationName(NotificationCenter.NotificationType.INTERNET_CONECTION_FAILED, null)
            }
        })
    }
}
