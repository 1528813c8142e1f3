package com.zalrebex.project.core.model.sms

/** Companion base of the enums kept as numbers: the value of a number. */
open class EnumCompanion<K, V>(private val valueMap: Map<K, V>) {
    fun fromInt(type: K): V? = valueMap[type]
}
