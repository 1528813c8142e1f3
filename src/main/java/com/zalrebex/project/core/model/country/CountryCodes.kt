package com.zalrebex.project.core.model.country

import java.util.Locale

/** The ISO codes of the countries by name, in English and in the device's language, from the platform's country list. */
class CountryCodes private constructor() {

    private val codes: Map<String, String> = HashMap<String, String>().apply {
        for (iso in Locale.getISOCountries()) {
            val locale = Locale("", iso)
            put(locale.getDisplayCountry(Locale.ENGLISH).lowercase(Locale.ROOT), iso)
            put(locale.displayCountry.lowercase(Locale.ROOT), iso)
        }
    }

    /** The ISO code of the country with this name; null for an unknown name. */
    fun getCode(name: String?): String? = name?.let { codes[it.trim().lowercase(Locale.ROOT)] }

    companion object {
        private val shared by lazy { CountryCodes() }

        @JvmStatic
        fun getInstance(): CountryCodes = shared
    }
}
