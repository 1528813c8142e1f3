package com.zalrebex.project.managers

import android.content.Context

/**
 * Holds no state, so it needs no setup before use.
 */
object FacebookManager {
    // Logging out of Facebook does nothing here
    fun callFacebookLogout(context: Context) {
    }
}
