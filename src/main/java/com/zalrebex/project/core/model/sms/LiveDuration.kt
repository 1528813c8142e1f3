package com.zalrebex.project.core.model.sms

/** How long received media is kept on the device. */
object LiveDuration {

    /** The choices of the keep-media setting; [value] is the stored setting, in milliseconds, -1 for no limit. */
    enum class KeepMediaEnums(val value: Long) {
        THREE_DAY(3L * 24 * 60 * 60 * 1000),
        ONE_WEEK(7L * 24 * 60 * 60 * 1000),
        ONE_MONTH(30L * 24 * 60 * 60 * 1000),
        FOREVER(-1L)
    }
}
