package com.zalrebex.project.core.signal

/** A call: the one in progress is [currentAvSession]. */
class AVSession(val id: String, val number: String, val isVideo: Boolean, val isCallOut: Boolean) {

    /** Whether an incoming call was answered. */
    var isAccepted: Boolean = false

    var isIncoming: Boolean = false

    /** Whether the user has joined this conference call. */
    var joined: Boolean = false

    val startTime: Long = System.currentTimeMillis()

    val contactNumber: String
        get() = number

    val isCallStartFromVideo: Boolean
        get() = isVideo

    @JvmName("getCallId")
    fun getId(): String = id

    fun isJoin(): Boolean = joined

    fun hangUpCall() {
        if (currentAvSession === this) currentAvSession = null
    }

    companion object {
        @JvmStatic
        var currentAvSession: AVSession? = null

        @JvmStatic
        fun getActiveSession(): AVSession? = currentAvSession
    }
}
