/*
 * Shows the speaker icon for call audio and closes the device-picker dialog.
 */
package com.zalrebex.project.screens.phone

import resources.DrawableResources

internal fun ScreenVideoCall.setSpeakerOutput() {
    speakerIcon = DrawableResources.speaker
    callOutputDevicesController.showDevicesDialog = false
}
