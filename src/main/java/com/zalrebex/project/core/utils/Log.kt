package com.zalrebex.project.core.utils

/** The app's log: android.util.Log with a tag that may be null. */
object Log {
    private const val DEFAULT_TAG = "Messenger"

    @JvmStatic
    fun i(tag: String?, message: String?) {
        android.util.Log.i(tag ?: DEFAULT_TAG, message.toString())
    }

    @JvmStatic
    fun d(tag: String?, message: String?) {
        android.util.Log.d(tag ?: DEFAULT_TAG, message.toString())
    }

    @JvmStatic
    fun i(tag: String?, message: String?, throwable: Throwable?) {
        android.util.Log.i(tag ?: DEFAULT_TAG, message.toString(), throwable)
    }

    @JvmStatic
    fun e(tag: String?, message: String?) {
        android.util.Log.e(tag ?: DEFAULT_TAG, message.toString())
    }
}
