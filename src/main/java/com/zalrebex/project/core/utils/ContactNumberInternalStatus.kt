package com.zalrebex.project.core.utils

/** ContactNumber.zangi values besides 1 (a user of the app): internalNumber, a number the app keeps outside the phone book. */
enum class ContactNumberInternalStatus(val value: Int) {
    internalNumber(2)
}
