// Stand-in for billing (the app store purchase and the web top-up), which can't be had here: no store or billing
// host is reached, and every purchase answers unpaid unless a test sets paid.
package com.zalrebex.project.billing

import com.zalrebex.project.core.utils.mainThread

/** Answers purchases: unpaid, unless a test has set [paid]. */
object BillingStandIn {
    /** What every purchase answers; false (unpaid) unless a test sets it. */
    @Volatile
    var paid = false

    /** Buys the product [productId]; [onResult] gets on the main thread whether it was paid. */
    fun purchase(productId: String, onResult: (Boolean) -> Unit) {
        val result = paid
        mainThread { onResult(result) }
    }
}
