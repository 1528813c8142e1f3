// Stand-in for the call's audio routes (earpiece, speaker, wired headset, Bluetooth), which can't be had here: it
// keeps the chosen route and whether the call's audio is on, and tells the route listeners. Whether a phone-network
// call is on comes from the phone's telephony state.
package com.zalrebex.project.core.services.impl

import android.content.Context
import android.telephony.TelephonyManager
import com.zalrebex.project.MainApplication

object MediaRoutingService {
    enum class AudioRoute { EARPIECE, SPEAKER, HEADSET, BLUETOOTH }

    var route: AudioRoute = AudioRoute.EARPIECE
        private set

    var isAudioEnabled: Boolean = true

    val routeListeners = mutableListOf<(AudioRoute) -> Unit>()

    /** Whether a call of the phone network is ringing or on. */
    val isInGSMCall: Boolean
        get() = (MainApplication.mainContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).callState != TelephonyManager.CALL_STATE_IDLE

    fun setRoute(newRoute: AudioRoute) {
        route = newRoute
        routeListeners.toList().forEach { it(newRoute) }
    }
}
