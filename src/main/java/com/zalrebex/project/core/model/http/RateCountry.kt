package com.zalrebex.project.core.model.http

/** A row of the rates country list: name, ISO code, dial code, landline and mobile prices per minute (server's base currency). */
class RateCountry {
    var landline: String? = null
    var mobile: Double? = null
    var countryName: String? = null
    var phoneCode: String? = null
    var countryCode: String? = null
}
