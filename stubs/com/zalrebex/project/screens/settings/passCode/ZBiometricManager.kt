// Stands in for the device's biometric (fingerprint) hardware: this host has none, so it reports none.
package com.zalrebex.project.screens.settings.passCode

import android.content.Context

object ZBiometricManager {
    /** Whether the device can unlock with a fingerprint: never here. */
    fun checkForBiometrics(context: Context): Boolean = false
}
