package com.zalrebex.project.core.model.http

/**
 * The rates answer: [currenciesRate] turns the server's base-currency prices into the asked currency, the rates of
 * the user's own country, the most called countries and every country.
 */
class RateResponse {
    var currenciesRate: String? = null
    var localRate: RatesListItem? = null
    var countryList: List<RateCountry> = ArrayList()
    var topRateList: List<RatesListItem> = ArrayList()
}
