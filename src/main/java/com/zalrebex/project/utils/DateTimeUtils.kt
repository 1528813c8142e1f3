package com.zalrebex.project.utils

import android.text.format.DateFormat
import com.zalrebex.project.MainApplication

/** Date and time helpers that follow the device's settings. */
object DateTimeUtils {
    /** Whether the device shows times on a 12-hour clock (its 24-hour setting is off). */
    fun is12hoursFormat(): Boolean = !DateFormat.is24HourFormat(MainApplication.mainContext)
}
