package com.zalrebex.project.core.signal

import androidx.lifecycle.MutableLiveData

/** A call: the one in progress is [currentAvSession]. */
class AVSession(val id: String, val number: String, val isVideo: Boolean, val isCallOut: Boolean) {

    /** Whether an incoming call was answered. */
    var isAccepted: Boolean = false

    var isIncoming: Boolean = false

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

    fun hangUpCall() {
        if (currentAvSession === this) currentAvSession = null
        CallMedia.end(this)
        state.value = CallState.ENDED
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
