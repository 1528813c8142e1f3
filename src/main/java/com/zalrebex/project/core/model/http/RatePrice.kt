package com.zalrebex.project.core.model.http

/** The per-minute price (server's base currency) of calls to the numbers of a country that start with [prefix] (national digits). */
class RatePrice {
    var prefix: String? = null
    var description: String? = null
    var price: Double? = null
}
