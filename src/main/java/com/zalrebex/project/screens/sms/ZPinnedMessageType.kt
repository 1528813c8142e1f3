package com.zalrebex.project.screens.sms

/** Whether a message is pinned in its chat: PIN_RECEIVED is a pin the user made, PIN one the other side made. */
enum class ZPinnedMessageType {
    UNPIN,
    PIN,
    PIN_RECEIVED
}
