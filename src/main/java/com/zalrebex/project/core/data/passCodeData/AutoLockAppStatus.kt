package com.zalrebex.project.core.data.passCodeData

/** How long the app may stay in the background before the pass code is asked again; stored by ordinal. */
enum class AutoLockAppStatus {
    TURN_OFF,
    AFTER_ONE_MINUTE,
    AFTER_FIVE_MINUTE,
    AFTER_ONE_HOUR,
    AFTER_FIVE_HOUR;

    companion object {
        /** The status with this ordinal; null when there is none. */
        fun getType(index: Int): AutoLockAppStatus? = values().firstOrNull { it.ordinal == index }
    }
}
