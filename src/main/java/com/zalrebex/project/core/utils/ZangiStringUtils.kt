package com.zalrebex.project.core.utils

/** Text helpers. */
object ZangiStringUtils {
    fun parseInt(text: String, defaultValue: Int): Int = text.trim().toIntOrNull() ?: defaultValue

    @JvmStatic
    fun isNullOrEmpty(text: String?): Boolean = text.isNullOrEmpty()
}
