// Stand-in for the app server's call rates (not reachable here): per-minute prices of calls to a few countries and
// their number prefixes in US dollars, and the exchange rates of the currencies it prices in, kept in memory and
// answered by ApiServer.
package com.zalrebex.project.server

import java.util.Locale

/** The call rates' stored state: countries with their prices and prefixes, the top destinations, the currencies. */
object RateTable {
    /** A number prefix (national digits) of a country and its price per minute in dollars. */
    class Prefix(val prefix: String, val description: String, val price: Double)

    /** A country's rates: ISO code, dial code, landline and mobile prices per minute in dollars, its prefixes. */
    class Country(val iso: String, val phoneCode: String, val landline: Double, val mobile: Double, val prefixes: List<Prefix>)

    private val countries = ArrayList<Country>()
    private val top = ArrayList<String>()
    private val currencies = HashMap<String, Double>()

    init {
        reset()
    }

    /** Back to the starting countries, top destinations and currencies. */
    @Synchronized
    fun reset() {
        countries.clear()
        top.clear()
        currencies.clear()
        currencies.putAll(mapOf("USD" to 1.0, "EUR" to 0.92, "GBP" to 0.79, "RUB" to 92.0, "AMD" to 390.0))
        add("US", "1", 0.010, 0.010, "201" to "New Jersey", "212" to "New York", "310" to "Los Angeles", "415" to "San Francisco")
        add("CA", "1", 0.010, 0.010, "416" to "Toronto", "514" to "Montreal", "604" to "Vancouver")
        add("GB", "44", 0.020, 0.080, "20" to "London", "121" to "Birmingham", "7" to "Mobile")
        add("DE", "49", 0.020, 0.090, "30" to "Berlin", "89" to "Munich", "15" to "Mobile", "17" to "Mobile")
        add("FR", "33", 0.020, 0.085, "1" to "Paris", "4" to "South-East", "6" to "Mobile", "7" to "Mobile")
        add("IT", "39", 0.025, 0.095, "06" to "Rome", "02" to "Milan", "3" to "Mobile")
        add("ES", "34", 0.025, 0.090, "91" to "Madrid", "93" to "Barcelona", "6" to "Mobile")
        add("RU", "7", 0.030, 0.120, "495" to "Moscow", "812" to "Saint Petersburg", "9" to "Mobile")
        add("AM", "374", 0.080, 0.180, "10" to "Yerevan", "91" to "Mobile", "93" to "Mobile", "77" to "Mobile")
        add("IN", "91", 0.015, 0.015, "11" to "Delhi", "22" to "Mumbai", "9" to "Mobile")
        add("CN", "86", 0.015, 0.015, "10" to "Beijing", "21" to "Shanghai", "13" to "Mobile")
        add("AE", "971", 0.150, 0.200, "4" to "Dubai", "2" to "Abu Dhabi", "5" to "Mobile")
        top.addAll(listOf("US", "GB", "DE", "RU"))
    }

    /** Sets how many units of [code] a dollar is; null removes the currency, so rates in it are refused. */
    @Synchronized
    fun setCurrencyRate(code: String, rate: Double?) {
        if (rate == null) currencies.remove(code.uppercase(Locale.ROOT)) else currencies[code.uppercase(Locale.ROOT)] = rate
    }

    /**
     * The rates answer for [currency]: its rate, the rates of [clientCountry] (ISO; none when it isn't priced), the
     * top destinations and every country; null for a currency without a rate.
     */
    @Synchronized
    fun countries(currency: String?, clientCountry: String?): Map<String, Any?>? {
        val rate = currencies[currency?.uppercase(Locale.ROOT)] ?: return null
        val local = countries.firstOrNull { it.iso.equals(clientCountry, ignoreCase = true) }
        return mapOf(
            "currenciesRate" to rate.toString(),
            "localRate" to local?.let { item(it, false) },
            "topRateList" to top.mapNotNull { iso -> countries.firstOrNull { it.iso == iso } }.map { item(it, false) },
            "countryList" to countries.sortedBy { name(it) }.map {
                mapOf("countryName" to name(it), "countryCode" to it.iso, "phoneCode" to it.phoneCode,
                    "landline" to it.landline.toString(), "mobile" to it.mobile)
            }
        )
    }

    /** One country's ([code], ISO) rates with its prefixes; null for a currency without a rate or an unknown country. */
    @Synchronized
    fun country(currency: String?, code: String?): Map<String, Any?>? {
        if (currencies[currency?.uppercase(Locale.ROOT)] == null) return null
        return countries.firstOrNull { it.iso.equals(code, ignoreCase = true) }?.let { item(it, true) }
    }

    private fun add(iso: String, phoneCode: String, landline: Double, mobile: Double, vararg prefixes: Pair<String, String>) {
        val list = prefixes.map { (prefix, place) ->
            Prefix(prefix, "${name(iso)} $place", if (place == "Mobile") mobile else landline)
        }
        countries.add(Country(iso, phoneCode, landline, mobile, list))
    }

    private fun item(country: Country, withPrices: Boolean): Map<String, Any?> = mapOf(
        "description" to name(country), "code" to country.iso, "phoneCode" to country.phoneCode,
        "landline" to country.landline.toString(), "mobile" to country.mobile,
        "prices" to if (withPrices) country.prefixes.map { mapOf("prefix" to it.prefix, "description" to it.description, "price" to it.price) } else null
    )

    private fun name(country: Country) = name(country.iso)

    private fun name(iso: String) = Locale("", iso).getDisplayCountry(Locale.ENGLISH)
}
