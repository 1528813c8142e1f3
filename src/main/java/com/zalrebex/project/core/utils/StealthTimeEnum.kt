package com.zalrebex.project.core.utils

/** How long messages of a chat in stealth mode stay before they delete themselves; OFF when stealth mode is off. */
enum class StealthTimeEnum(val seconds: Long) {
    OFF(0),
    SECONDS_30(30),
    MINUTE_1(60),
    HOUR_1(3600),
    DAY_1(86400);

    companion object {
        @JvmStatic
        fun fromSeconds(seconds: Long): StealthTimeEnum = entries.firstOrNull { it.seconds == seconds } ?: OFF
    }
}
