/*
 * Calling it just runs the view model's onRouteChanged, with no route details.
 */
package com.zalrebex.project.screens.groupcall

internal class OnBluetoothRouteChanged(
    private val model: ConferenceCallViewModel
) {
    operator fun invoke() {
        model.onRouteChanged()
    }
}
