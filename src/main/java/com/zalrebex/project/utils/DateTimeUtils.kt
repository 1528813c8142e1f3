package com.zalrebex.project.utils

import android.text.format.DateFormat
import com.zalrebex.project.MainApplication

/** Date and time helpers that follow the device's settings. */
object DateTimeUtils {
    /** Whether the device shows times on a 12-hour clock (its 24-hour setting is off). */
    fun is12hoursFormat(): Boolean = !DateFormat.is24HourFormat(MainApplication.mainContext)

    /** "last seen" text for [date]: the time today, else the date and time. */
    fun getConversationTitleDateString(context: android.content.Context?, date: java.util.Calendar): String {
        val now = java.util.Calendar.getInstance()
        val sameDay = now.get(java.util.Calendar.YEAR) == date.get(java.util.Calendar.YEAR) && now.get(java.util.Calendar.DAY_OF_YEAR) == date.get(java.util.Calendar.DAY_OF_YEAR)
        val time = android.text.format.DateFormat.getTimeFormat(context ?: MainApplication.mainContext).format(date.time)
        return if (sameDay) time else java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT).format(date.time) + " " + time
    }

    /** [time] (ms) as day, month name and year, for the recent calls of a contact. */
    fun getDateWithMonthNameForRecentInfo(time: Long): String = java.text.SimpleDateFormat("d MMMM yyyy", java.util.Locale.getDefault()).format(java.util.Date(time))
}
