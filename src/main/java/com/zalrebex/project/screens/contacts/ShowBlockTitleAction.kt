/*
 * Sets the block layout's title to the block-contact string when the layout exists;
 * OnlineStatusUpdateAction compares against this same string.
 */
package com.zalrebex.project.screens.contacts

import resources.ResourceStrings

internal class ShowBlockTitleAction(
    private val fragment: ContactInfoFragmentView,
) : Function0<Unit> {
    override fun invoke() {
        if (fragment.blockContactLayout != null) {
            fragment.setTitleText(fragment.blockContactLayout!!, ResourceStrings.block_contact)
        }
    }
}
