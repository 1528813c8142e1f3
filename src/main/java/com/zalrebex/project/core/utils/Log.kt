package com.zalrebex.project.core.utils

import com.zalrebex.project.MainApplication
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

/** The app's log: android.util.Log with a tag that may be null; each line is also kept in a file per day ([getTodayLogName]). */
object Log {
    private const val DEFAULT_TAG = "Messenger"
    private val fileWriter = Executors.newSingleThreadExecutor { Thread(it, "log-file").apply { isDaemon = true } }

    @JvmStatic
    fun i(tag: String?, message: String?) {
        android.util.Log.i(tag ?: DEFAULT_TAG, message.toString())
        toFile("I", tag, message)
    }

    @JvmStatic
    fun d(tag: String?, message: String?) {
        android.util.Log.d(tag ?: DEFAULT_TAG, message.toString())
        toFile("D", tag, message)
    }

    @JvmStatic
    fun i(tag: String?, message: String?, throwable: Throwable?) {
        android.util.Log.i(tag ?: DEFAULT_TAG, message.toString(), throwable)
        toFile("I", tag, message + (throwable?.let { " " + android.util.Log.getStackTraceString(it) } ?: ""))
    }

    @JvmStatic
    fun e(tag: String?, message: String?) {
        android.util.Log.e(tag ?: DEFAULT_TAG, message.toString())
        toFile("E", tag, message)
    }

    /** The full path of today's log file, `<app files>/logs/<yyyy-MM-dd>.log`. */
    @JvmStatic
    fun getTodayLogName(): String =
        File(File(MainApplication.mainContext.filesDir, "logs"), SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()) + ".log").path

    /** Today's log file name with [suffix] before the extension (`<yyyy-MM-dd>tmp.log`), for a copy beside it. */
    @JvmStatic
    fun getTodayLogName(suffix: String): String = getTodayLogName().removeSuffix(".log") + suffix + ".log"

    /** Deletes every log file, today's too (it starts again with the next line). */
    @JvmStatic
    fun deleteAllLogsFile() {
        File(MainApplication.mainContext.filesDir, "logs").listFiles()?.forEach { it.delete() }
    }

    /** Appends the line to today's file on the log's own thread; nothing before the app has a context. */
    private fun toFile(level: String, tag: String?, message: String?) {
        if (MainApplication.context == null) return
        val line = SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(Date()) + " $level/${tag ?: DEFAULT_TAG}: $message\n"
        fileWriter.execute {
            try {
                val file = File(getTodayLogName())
                file.parentFile?.mkdirs()
                file.appendText(line)
            } catch (e: Exception) {
                android.util.Log.e(DEFAULT_TAG, "log file: $e")
            }
        }
    }
}
