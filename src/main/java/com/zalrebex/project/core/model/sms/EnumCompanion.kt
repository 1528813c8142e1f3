package com.zalrebex.project.core.model.sms

/** Companion of an enum with codes: the entry of a code. */
open class EnumCompanion<K, V>(private val valueMap: Map<K, V>) {
    fun fromInt(type: K): V? = valueMap[type]
}
