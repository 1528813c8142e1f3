package com.zalrebex.project.core.utils

import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.zalrebex.project.core.services.impl.ZangiConfigurationService

/** The signed-in identity and phone-number helpers. */
object ZangiEngineUtils {

    fun getCurrentRegisteredUserId(): String = getCurrentRegisteredUserId("")

    fun getCurrentRegisteredUserId(defaultValue: String): String =
        ZangiConfigurationService.getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", defaultValue) ?: defaultValue

    /** The user or group id of [jid], without its "@domain" part. */
    fun getNumberFromJid(jid: String?): String? = jid?.substringBefore('@')

    /** The dial code of the signed-in user's country. */
    fun getZipCode(): String? = ZangiConfigurationService.getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", null)

    /** The dial code of the signed-in user's country; [defaultValue] when it isn't known. */
    @JvmStatic
    fun getZipCode(defaultValue: String): String = getZipCode() ?: defaultValue

    /**
     * [number] in E.164 without the plus, read in [regionOrCode] (an ISO region or a dial code); null
     * when it can't be a number there. With [mustBeValid] the number must also be assigned.
     */
    fun getE164WithoutPlus(number: String?, regionOrCode: String?, mustBeValid: Boolean): String? {
        if (number.isNullOrEmpty() || regionOrCode.isNullOrEmpty()) return null
        val util = PhoneNumberUtil.getInstance()
        val region = regionOrCode.toIntOrNull()?.let { util.getRegionCodeForCountryCode(it) } ?: regionOrCode.uppercase()
        return try {
            val parsed = util.parse(number, region)
            if (if (mustBeValid) util.isValidNumber(parsed) else util.isPossibleNumber(parsed)) {
                util.format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164).substring(1)
            } else {
                null
            }
        } catch (e: NumberParseException) {
            null
        }
    }

    /** [language] when the app is translated to it (the language_cod list), else "en". */
    @JvmStatic
    fun checkLocaleLanguage(language: String): String =
        if (com.zalrebex.project.MainApplication.mainContext.resources.getStringArray(com.zalrebex.project.R.array.language_cod).contains(language)) language else "en"

    @JvmStatic
    fun fileSizeToReadableStr(size: Long): String {
        val units = arrayOf("B", "KB", "MB", "GB")
        var value = size.toDouble()
        var unit = 0
        while (value >= 1024 && unit < units.size - 1) {
            value /= 1024
            unit++
        }
        return if (unit == 0) "$size B" else String.format("%.1f %s", value, units[unit])
    }

    /** Whether [number] is a short (service) number: up to 6 digits once "+" is dropped. */
    @JvmStatic
    fun isShortNumber(number: String?): Boolean {
        val digits = number?.replace("+", "")?.trim() ?: return false
        return digits.isNotEmpty() && digits.length <= 6 && digits.all { it.isDigit() }
    }

    /** The number of [jid] with a leading "+" (e-mails as they are). */
    @JvmStatic
    fun getNumberFromJidWithPlus(jid: String?): String? {
        val number = getNumberFromJid(jid) ?: return null
        return if (number.startsWith("+") || number.contains("@") || number.isEmpty()) number else "+$number"
    }

    /** The number of [jid] without the leading "+". */
    @JvmStatic
    fun getNumberFromJidWithoutPlus(jid: String?): String? = getNumberFromJid(jid)?.removePrefix("+")
}
