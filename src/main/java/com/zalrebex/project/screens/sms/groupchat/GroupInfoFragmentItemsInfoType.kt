package com.zalrebex.project.screens.sms.groupchat

/** The kinds of row on the group info screen. */
enum class GroupInfoFragmentItemsInfoType {
    MEMBER,
    ADD_MEMBER,
    CHAT_VISIBILITY
}
