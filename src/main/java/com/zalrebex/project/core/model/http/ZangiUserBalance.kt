package com.zalrebex.project.core.model.http

/** The user's credit as the server answers it: the amount and its currency code. */
class ZangiUserBalance(var balance: Number? = null, var currencyCode: String? = null)
