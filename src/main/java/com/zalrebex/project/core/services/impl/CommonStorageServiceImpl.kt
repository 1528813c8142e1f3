package com.zalrebex.project.core.services.impl

import com.google.gson.Gson
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.zalrebex.project.core.model.country.Country
import com.zalrebex.project.core.model.registr.RegistrationInfo
import java.util.Locale

/** The countries the app knows, and the identities registered on this device. */
object CommonStorageServiceImpl {

    /** Every country with a dial code, by name. */
    val countries: List<Country> by lazy {
        val util = PhoneNumberUtil.getInstance()
        util.supportedRegions.map { Country(it, Locale("", it).displayCountry, util.getCountryCodeForRegion(it)) }.sortedBy { it.title }
    }

    fun getCountryByISO(iso: String?): Country? = countries.firstOrNull { it.iso.equals(iso, ignoreCase = true) }

    /** The countries of dial [code], the code's main region (libphonenumber's) first. */
    fun getCountriesByCode(code: Int): List<Country> {
        val main = PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(code)
        return countries.filter { it.code == code }.sortedByDescending { it.iso == main }
    }

    fun getRegistrationInfoByUserId(userId: String?): RegistrationInfo? =
        userId?.let { ZangiConfigurationService.getString("REGISTRATION_INFO_$it", null) }?.let { Gson().fromJson(it, RegistrationInfo::class.java) }

    fun setRegistrationInfo(info: RegistrationInfo?) {
        val userId = info?.userId ?: return
        ZangiConfigurationService.putString("REGISTRATION_INFO_$userId", Gson().toJson(info), true)
    }
}
