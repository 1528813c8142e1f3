/*
 * Opens a list dialog of audio outputs for ScreenVideoCall, driven by the showDevicesDialog flag.
 * A choice sets the route in MediaRoutingService, then calls the matching set…Output method on the
 * call screen.
 */
package com.zalrebex.project.screens.phone

import androidx.appcompat.app.AlertDialog
import com.zalrebex.project.core.services.impl.MediaRoutingService
import com.zalrebex.project.core.services.impl.MediaRoutingService.AudioRoute
import com.zalrebex.project.utils.AlertDialogUtils
import resources.ResourceStrings

/** The call's audio output dialog: speaker, headset or Bluetooth. */
class CallOutputDevicesController(private val call: ScreenVideoCall) {
    private var dialog: AlertDialog? = null

    var showDevicesDialog: Boolean = false
        set(show) {
            field = show
            // Each true opens a new dialog, and false dismisses only the last one opened.
            if (show) open() else dialog?.dismiss()
        }

    private fun open() {
        // Without an activity, no dialog is shown.
        val activity = call.activity ?: return
        val names = arrayOf<CharSequence>(call.getString(ResourceStrings.speaker), call.getString(ResourceStrings.headset), call.getString(ResourceStrings.bluetooth))
        dialog = AlertDialogUtils.getAlertDialog(activity).setItems(names) { _, which ->
            when (which) {
                0 -> { MediaRoutingService.setRoute(AudioRoute.SPEAKER); call.setSpeakerOutput() }
                1 -> { MediaRoutingService.setRoute(AudioRoute.HEADSET); call.setHeadsetOutput() }
                else -> { MediaRoutingService.setRoute(AudioRoute.BLUETOOTH); call.setBluetoothOutput() }
            }
        }.show()
    }
}
