package com.zalrebex.project.push

/** The mobile services a device offers, which choose the push and map implementations. */
enum class DeviceServices {
    GOOGLE_SERVICES
}
