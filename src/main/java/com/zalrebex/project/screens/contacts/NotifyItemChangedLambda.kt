/*
 * Wraps a callback that redraws the single adapter row at the stored position, or does nothing
 * when no adapter is set.
 */
package com.zalrebex.project.screens.contacts

private class NotifyItemChangedLambda(
    private val contacts: ScreenTabContacts,
    private val position: Int,
) : () -> Unit {
    override fun invoke() {
        contacts.mAdapter?.notifyItemChanged(position)
    }
}
