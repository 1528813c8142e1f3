package com.zalrebex.project.core.services.impl

/** The user's contacts. */
object ContactsManager {
    private var started = false

    /** Starts keeping the contacts for the signed-in user. */
    fun start() {
        started = true
    }

    fun resetSettings() {
        started = false
    }

    /** Numbers the server gives to accounts registered by e-mail start with 999, a code no country has. */
    fun isDummyNumber(number: String?): Boolean = number != null && number.startsWith("999")
}
