/*
 * Wraps a no-argument callback that redraws every row of the contacts adapter, or does nothing
 * when no adapter is set.
 */
package com.zalrebex.project.screens.contacts

private class AddObserversNotifyLambda(
    private val contacts: ScreenTabContacts,
) : () -> Unit {
    override fun invoke() {
        contacts.mAdapter?.notifyDataSetChanged()
    }
}
