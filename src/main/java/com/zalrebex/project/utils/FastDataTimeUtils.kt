/*
 * Turns timestamps into short display strings through cached Apache Commons FastDateFormat
 * formatters, and picks date patterns by the configured app language. resetFastDate reads the
 * language from the configuration service and rebuilds the four formatters together: time of day,
 * weekday, day-month and short date. The init block calls it with the default locale, so the
 * lateinit formatters are set before any format call. getFastDate(time) chooses one formatter by
 * how far the time lies from now, while the pattern getters return plain pattern strings based on
 * the stored language. Any exception while formatting is logged and yields an empty string.
 */
package com.zalrebex.project.utils

import android.content.res.Resources
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.Log
import org.apache.commons.lang3.time.FastDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object FastDataTimeUtils {
    private var TAG = FastDataTimeUtils::class.java.canonicalName ?: "FastDataTimeUtils"

    private val DATE_FORMAT_1 = "MM/dd/yyyy"
    private val DATE_FORMAT_2 = "dd/MM/yyyy"
    private val DATE_FORMAT_3 = "dd.MM.yyyy"
    private val DATE_FORMAT_ONLY_YEAR = "dd/MM/yyyy"
    private val DATE_FORMAT_MOUNTH_1 = "MMM dd"
    private val DATE_FORMAT_MOUNTH_2 = "dd MMM"

    /**
     * fDay is "h:mm a" or "HH:mm", following DateTimeUtils at the last resetFastDate call, so a
     * change to the clock setting only shows after another reset.
     */
    private lateinit var fDay: FastDateFormat
    private lateinit var fWeek: FastDateFormat
    private lateinit var fMonth: FastDateFormat
    private lateinit var fYear: FastDateFormat

    /**
     * Matched by prefix in the getters, so a code such as "en_GB" counts as "en"; "default" never
     * stays here, since resetFastDate swaps it for the system language.
     */
    private var language = "en"

    init {
        resetFastDate(Locale.getDefault())
    }

    private fun create(locale: Locale, pattern: String): FastDateFormat {
        // getInstance returns a cached formatter for each pattern and locale pair, so repeated
        // calls don't build new objects.
        return FastDateFormat.getInstance(pattern, locale)
    }

    fun getConversationTitleViewDateFormatByMount(): String {
        return when {
            // Codes starting with en, hy or tl get month-first "MMM dd"; every other code,
            // including an empty one, gets day-first "dd MMM".
            language.startsWith("en") || language.startsWith("hy") || language.startsWith("tl") -> DATE_FORMAT_MOUNTH_1
            else -> DATE_FORMAT_MOUNTH_2
        }
    }

    fun getConversationTitleViewDateFormatByYear(): String {
        return DATE_FORMAT_ONLY_YEAR
    }

    fun getFastDate(time: Long): String {
        try {
            val startCal = Calendar.getInstance()
            // Today's day of year and year must be read before the same Calendar is moved to time below.
            val startDay = startCal.get(Calendar.DAY_OF_YEAR)
            val startYear = startCal.get(Calendar.YEAR)
            startCal.timeInMillis = time
            val day = startCal.get(Calendar.DAY_OF_YEAR)
            var dateTime: String
            // more than year show year
            if (Math.abs(System.currentTimeMillis() - time) >= 365 * 86400000L) {
                dateTime = fYear.format(Date(time))
            } else {
                // This compares days of year. A day in the previous year is counted back by that
                // year's length, so Dec 30 seen on Jan 2 gives -3.
                var dayDiff = day - startDay
                if (startCal.get(Calendar.YEAR) < startYear) {
                    dayDiff -= startCal.getActualMaximum(Calendar.DAY_OF_YEAR)
                }
                // show time for today, or for yesterday within the last 8 hours
                if (dayDiff == 0 || dayDiff == -1 && System.currentTimeMillis() - time < 8 * 3600000) {
                    dateTime = fDay.format(Date(time))
                } else if (dayDiff > -7 && dayDiff <= -1) { // show week
                    dateTime = fWeek.format(Date(time))
                } else { // show month
                    dateTime = fMonth.format(Date(time))
                }
            }
            return dateTime
        } catch (e: Exception) {
            Log.e(TAG, e.message)
        }

        return ""
    }

    /**
     * Only the exact pattern "h:mm a" is routed to fDay, which may be "HH:mm" under a 24-hour
     * setting. Other patterns use the default locale, not the locale passed to resetFastDate.
     */
    fun getFastDate(time: Long, format: String): String {
        try {
            val startCal = Calendar.getInstance()
            startCal.timeInMillis = time
            var dateTime: String
            val isTime = (format == "h:mm a")
            if (isTime) {
                dateTime = fDay.format(Date(time))
            } else {
                dateTime = create(Locale.getDefault(), format).format(Date(time))
            }
            return dateTime
        } catch (e: Exception) {
            Log.e(TAG, e.message)
        }

        return ""
    }

    fun getFormatByLang(): String {
        return when {
            // "default" is still checked here, but resetFastDate has already replaced that value
            // by the time this runs.
            language.startsWith("en") || language.startsWith("default") -> DATE_FORMAT_1
            language.startsWith("ru") || language.startsWith("hy") || language.startsWith("uk") -> DATE_FORMAT_2
            else -> DATE_FORMAT_3
        }
    }

    /**
     * The locale sets month and weekday names, while the language string, read separately from
     * configuration, only steers the pattern getters.
     */
    fun resetFastDate(locale: Locale) {
        language = ZangiConfigurationService.getString(Constants.LANGUAGE_CODE, "") ?: ""
        if (language == "default") language = Resources.getSystem().configuration.locale.language
        fDay = if (DateTimeUtils.is12hoursFormat()) {
            create(locale, "h:mm a")
        } else {
            create(locale, "HH:mm")
        }
        fWeek = create(locale, "EEE")
        fMonth = create(locale, "dd MMM")
        fYear = create(locale, "dd.MM.yy")
    }
}
