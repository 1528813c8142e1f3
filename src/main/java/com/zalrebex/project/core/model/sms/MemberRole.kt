package com.zalrebex.project.core.model.sms

/** The role a member holds in a group chat. */
enum class MemberRole {
    OWNER,
    ADMIN,
    MEMBER
}
