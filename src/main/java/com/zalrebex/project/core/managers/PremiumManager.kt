package com.zalrebex.project.core.managers

/**
 * Whether the user has premium. Premium comes only from the store's billing, which answers unpaid here, so it starts
 * off; a premium gift received in this session turns it on.
 */
object PremiumManager {
    var isPremium: Boolean = false

    /** A debug switch of the More tab's subscription row. */
    var isPremiumDebug: Boolean = false
}
