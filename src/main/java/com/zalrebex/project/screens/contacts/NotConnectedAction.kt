/*
 * Shows a long toast with the not-connected string through the application context, then reports
 * failure to the completion.
 */
package com.zalrebex.project.screens.contacts

import android.widget.Toast
import com.zalrebex.project.MainApplication
import resources.ResourceStrings

internal class NotConnectedAction(
    private val completition: (Boolean) -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        Toast.makeText(
            MainApplication.mainContext,
            ResourceStrings.not_connected,
            Toast.LENGTH_LONG,
        ).show()
        // Always false, so callers treat the attempt as failed.
        completition(false)
    }
}
