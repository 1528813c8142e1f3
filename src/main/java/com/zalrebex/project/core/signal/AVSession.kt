package com.zalrebex.project.core.signal

/** A call: the one in progress is [currentAvSession]. */
class AVSession(val id: String, val number: String, val isVideo: Boolean, val isCallOut: Boolean) {

    fun hangUpCall() {
        if (currentAvSession === this) currentAvSession = null
    }

    companion object {
        @JvmStatic
        var currentAvSession: AVSession? = null
    }
}
