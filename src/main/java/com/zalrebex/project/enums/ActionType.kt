package com.zalrebex.project.enums

/** What a number picked from a contact's numbers is used for. */
enum class ActionType {
    FREE_CALL, FREE_VIDEO_CALL, MESSAGE, CALL_OUT, CALL_BACK, CHAT_BACKGROUND, ADD_TO_FAVORITE, INVITE, CREATE_GROUP
}
