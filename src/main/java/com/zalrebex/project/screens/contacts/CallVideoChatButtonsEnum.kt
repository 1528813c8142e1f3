package com.zalrebex.project.screens.contacts

/** The call bar button that asked for a contact's ID number. */
enum class CallVideoChatButtonsEnum { CALL, VIDEO, CHAT }
