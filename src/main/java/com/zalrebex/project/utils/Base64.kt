package com.zalrebex.project.utils

/** Base64 text of bytes, on one line. */
object Base64 {
    @JvmStatic
    fun encode(data: ByteArray): String = android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP)
}
