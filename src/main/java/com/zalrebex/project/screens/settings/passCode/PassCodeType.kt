package com.zalrebex.project.screens.settings.passCode

/** What a pass code screen is for: the app lock or the code that hides chats. */
enum class PassCodeType {
    PASS_CODE,
    CONVERSATION_VISIBILITY_CODE
}
