package com.zalrebex.project.core.utils

/** Text helpers. */
object ZangiStringUtils {
    fun parseInt(text: String, defaultValue: Int): Int = text.trim().toIntOrNull() ?: defaultValue
}
