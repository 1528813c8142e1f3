package com.zalrebex.project.core.utils

/** One answer of the number check: whether [fullNumber] (or [email]) belongs to an app user. */
class CheckNumbersObjectResponse(val fullNumber: String?, val email: String?, val registered: Boolean)

/** The number check's answer, from the server's list (maps or ready objects). */
class CheckNumbersResponse(list: List<*>?) {
    val numbers: List<CheckNumbersObjectResponse> = list.orEmpty().mapNotNull {
        when (it) {
            is CheckNumbersObjectResponse -> it
            is Map<*, *> -> CheckNumbersObjectResponse(it["fullNumber"] as String?, it["email"] as String?, it["registered"] == true)
            else -> null
        }
    }
}
