package com.zalrebex.project.screens.register

import com.zalrebex.project.core.registerDomain.LocationInfo

/** What the sign-in screens have learned so far. */
class RegistrationData {
    var locationInfo: LocationInfo? = null
    val device: DeviceData by lazy { DeviceData() }
}
