package com.zalrebex.project.core.model.sms

/** Whether every member of a group is an admin. */
enum class AdminState {
    ALL_ADMIN,
    NOT_ALL_ADMIN
}
