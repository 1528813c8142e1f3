package com.zalrebex.project.core.utils

/** File and text helpers. */
object ZangiFileUtils {
    fun isNumeric(text: String?): Boolean = !text.isNullOrEmpty() && text.all { it.isDigit() }
}
