/*
 * No-argument action that asks the fragment to update its stealth layout state.
 */
package com.zalrebex.project.screens.contacts

internal class UpdateStealthLayoutAction(
    private val fragment: ContactInfoFragmentView,
) : Function0<Unit> {
    override fun invoke() {
        fragment.updateStealtLayoutState()
    }
}
