package com.zalrebex.project.core.model.http

/**
 * A country's call rates as the server sends them (prices per minute in the server's base currency): the country
 * ([code] its ISO code, [phoneCode] its dial code, [description] its name), landline and mobile prices, and the
 * prices of its number prefixes when asked for one country.
 */
class RatesListItem {
    var landline: String? = null
    var mobile: Double? = null
    var description: String? = null
    var prices: List<RatePrice>? = null
    var phoneCode: String? = null
    var code: String? = null
}
