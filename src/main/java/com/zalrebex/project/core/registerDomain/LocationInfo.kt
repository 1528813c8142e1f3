package com.zalrebex.project.core.registerDomain

/** Where the user registers from: dial code, country name and ISO region code. */
data class LocationInfo(val countryCode: String, val countryName: String, val regionCode: String)
