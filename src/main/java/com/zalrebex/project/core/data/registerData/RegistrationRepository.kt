package com.zalrebex.project.core.data.registerData

import com.zalrebex.project.core.registerDomain.LocationInfo
import com.zalrebex.project.screens.register.DeviceData
import com.zalrebex.project.screens.register.RegistrationData

/** The sign-in screens' data: the location found and the device's description. */
class RegistrationRepository(private val data: RegistrationData) {

    fun getLocationInfo(): LocationInfo? = data.locationInfo

    fun addLocationInfo(locationInfo: LocationInfo) {
        data.locationInfo = locationInfo
    }

    fun getDevice(): DeviceData = data.device
}
