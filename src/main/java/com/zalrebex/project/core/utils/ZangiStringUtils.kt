/*
 * The parsers trim the text and return the default when it is not a number in range: parseInt(" 7
 * ", 0) gives 7.
 */
package com.zalrebex.project.core.utils

/** Text helpers. */
object ZangiStringUtils {
    fun parseInt(text: String, defaultValue: Int): Int = text.trim().toIntOrNull() ?: defaultValue

    fun parseLong(text: String?, defaultValue: Long): Long = text?.trim()?.toLongOrNull() ?: defaultValue

    @JvmStatic
    fun isNullOrEmpty(text: String?): Boolean = text.isNullOrEmpty()
}
