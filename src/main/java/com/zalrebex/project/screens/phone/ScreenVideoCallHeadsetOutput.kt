/*
 * Shows the headset icon for call audio and closes the device-picker dialog.
 */
package com.zalrebex.project.screens.phone

import resources.DrawableResources

internal fun ScreenVideoCall.setHeadsetOutput() {
    speakerIcon = DrawableResources.headset
    callOutputDevicesController.showDevicesDialog = false
}
