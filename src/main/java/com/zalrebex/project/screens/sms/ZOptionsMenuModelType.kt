/*
 * Lists each action a message's long-press menu can offer; ZConversationOptionsMenuModel pairs one
 * of them with the title shown.
 */
package com.zalrebex.project.screens.sms

/** The items of a message's long-press menu. */
enum class ZOptionsMenuModelType {
    REACTIONS,
    COPY,
    SAVE_TO_GALLERY,
    DELETE,
    DELETE_GIF,
    SAVE_GIF,
    SEND_GIF,
    EDIT,
    FORWARD,
    INFO,
    REPLY,
    CALL_OUT,
    CALLBACK,
    CALL_FROM_MESSAGE,
    VIDEO_CALL,
    MESSAGE_FROM_MESSAGE,
    ADD_CONTACT,
    INVITE,
    SHARE_MEDIA,
    MSG_ID,
    PIN_MESSAGE,
    UNPIN_MESSAGE
}
