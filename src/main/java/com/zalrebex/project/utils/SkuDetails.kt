package com.zalrebex.project.utils

/** A credit product of the app store, by its product id. */
class SkuDetails(val productId: String)
