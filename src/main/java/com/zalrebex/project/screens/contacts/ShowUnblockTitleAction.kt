/*
 * Sets the block layout's title to the unblock-contact string when the layout exists, which makes
 * OnlineStatusUpdateAction skip status updates.
 */
package com.zalrebex.project.screens.contacts

import resources.ResourceStrings

internal class ShowUnblockTitleAction(
    private val fragment: ContactInfoFragmentView,
) : Function0<Unit> {
    override fun invoke() {
        if (fragment.blockContactLayout != null) {
            fragment.setTitleText(fragment.blockContactLayout!!, ResourceStrings.unblock_contact)
        }
    }
}
