/*
 * Forwards a no-argument click callback to the fragment's add-group-member handler.
 */
package com.zalrebex.project.screens.sms.groupchat

internal class AddMemberClickAction(
    private val fragment: GroupInfoFragmentView,
) : () -> Unit {
    override fun invoke() {
        fragment._addGroupMemberClick()
    }
}
