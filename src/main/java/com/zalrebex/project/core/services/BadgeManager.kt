package com.zalrebex.project.core.services

import com.zalrebex.project.core.services.impl.ZangiConfigurationService

/** The counts shown on the app's badges. */
object BadgeManager {
    private const val MISSED_CALLS_COUNT = "MISSED_CALLS_COUNT"

    fun getMissedCallsCount(): Int = ZangiConfigurationService.getInt(MISSED_CALLS_COUNT, 0)

    val missedCallsCount: Int
        @JvmName("missedCallsCount") get() = getMissedCallsCount()

    fun setMissedCallsCount(count: Int) = ZangiConfigurationService.putInt(MISSED_CALLS_COUNT, count, true)
}
