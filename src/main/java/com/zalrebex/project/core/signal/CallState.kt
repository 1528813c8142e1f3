package com.zalrebex.project.core.signal

/** The states of a call, in order. */
enum class CallState {
    CALLING, CONNECTED, ENDED
}
