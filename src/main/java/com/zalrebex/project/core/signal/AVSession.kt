package com.zalrebex.project.core.signal

import androidx.lifecycle.MutableLiveData
import com.zalrebex.project.core.model.recent.RecentStatus
import com.zalrebex.project.core.model.recent.ZangiRecent
import com.zalrebex.project.core.services.impl.MediaRoutingService
import com.zalrebex.project.core.services.impl.ZangiRecentService

/** A call: the one in progress is [currentAvSession]. */
class AVSession(val id: String, val number: String, val isVideo: Boolean, val isCallOut: Boolean) {

    /** Whether an incoming call was answered. */
    var isAccepted: Boolean = false

    var isIncoming: Boolean = false

    /** Whether this is a group call; its [number] is the group's id. */
    var isConference: Boolean = false

    /** Whether the user has joined this conference call. */
    var joined: Boolean = false

    val startTime: Long = System.currentTimeMillis()

    /** Where the call is: calling, connected or ended; the call screens observe it. */
    val state = MutableLiveData(CallState.CALLING)

    /** SystemClock.elapsedRealtime() when the call connected. */
    var startRelativeTime: Long = 0

    var isLocalVideoOn: Boolean = isVideo

    /** Whether this side put the call on hold. */
    var isLocalHold: Boolean = false

    /** Whether the other side put the call on hold. */
    var isRemoteHold: Boolean = false

    var cameraPreviewWidth: Int = 0
    var cameraPreviewHeight: Int = 0

    val contactNumber: String
        get() = number

    val isCallStartFromVideo: Boolean
        get() = isVideo

    @JvmName("getCallId")
    fun getId(): String = id

    fun isJoin(): Boolean = joined

    /** The audio route and sound as the call found them; it leaves them so when it ends. */
    private val routeAtStart = MediaRoutingService.route
    private val audioAtStart = MediaRoutingService.isAudioEnabled

    /** Ends the call and stores it in the call history. */
    fun hangUpCall() {
        if (state.value == CallState.ENDED) return
        if (currentAvSession === this) currentAvSession = null
        CallMedia.end(this)
        MediaRoutingService.isAudioEnabled = audioAtStart
        MediaRoutingService.setRoute(routeAtStart)
        val recent = ZangiRecent()
        recent.displayNumber = number
        recent.callId = id
        recent.date = startTime
        // A call that never connected has no end time (an outgoing one shows as canceled).
        recent.endTime = if (state.value == CallState.CONNECTED) System.currentTimeMillis() else 0
        recent.isConferenceCall = isConference
        recent.status = when {
            isConference -> RecentStatus.GROUP_OUTGOING
            isIncoming -> if (isAccepted) RecentStatus.INCOMING else RecentStatus.MISSED
            isCallOut -> RecentStatus.CALL_OUT
            else -> RecentStatus.OUTGOING
        }
        ZangiRecentService.getInstance().addRecent(recent)
        state.value = CallState.ENDED
    }

    /** Takes the incoming call. */
    fun answer() {
        isAccepted = true
        CallMedia.start(this)
    }

    fun hold(on: Boolean) {
        isLocalHold = on
        CallMedia.hold(this, on)
    }

    companion object {
        @JvmStatic
        var currentAvSession: AVSession? = null

        @JvmStatic
        fun getActiveSession(): AVSession? = currentAvSession
    }
}
