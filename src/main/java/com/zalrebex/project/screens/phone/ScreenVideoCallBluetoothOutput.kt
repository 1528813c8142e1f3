/*
 * Shows the Bluetooth icon for call audio and closes the device-picker dialog.
 */
package com.zalrebex.project.screens.phone

import resources.DrawableResources

internal fun ScreenVideoCall.setBluetoothOutput() {
    speakerIcon = DrawableResources.bluetooth
    callOutputDevicesController.showDevicesDialog = false
}
