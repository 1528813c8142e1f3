package com.zalrebex.project.core.utils.contactutils

/** Helpers for the text of phone-book entries. */
object Utils {

    /** Whether [text] is a phone number as people write one: digits, optionally split by spaces, dashes, dots or brackets. */
    fun isNumber(text: String): Boolean =
        text.any { it.isDigit() } && text.all { it.isDigit() || it in " -.()" }
}
