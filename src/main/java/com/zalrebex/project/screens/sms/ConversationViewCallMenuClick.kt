/*
 * Opens the group members screen as a no-argument callback: it fills a GroupMembersFragment with
 * the group's members and uid, then puts it in place of the drawer layout.
 */
package com.zalrebex.project.screens.sms

import com.zalrebex.project.core.model.sms.Group
import com.zalrebex.project.screens.groupcall.GroupMembersFragment
import resources.IdRes

internal class ConversationViewCallMenuClick(
    private val group: Group,
    private val view: ConversationView
) : () -> Unit {
    override fun invoke() {
        val fragment = GroupMembersFragment()
        fragment.setParentIsHome(true)
        fragment.setList(group.allMembers)
        fragment.setGroupUid(group.filedUid)

        // The transaction goes on the back stack, and a null activity or fragment manager skips
        // it.
        view.activity?.supportFragmentManager?.beginTransaction()?.addToBackStack(null)
            ?.replace(
                IdRes.drawer_layout,
                fragment,
                GroupMembersFragment.TAG
            )?.commit()
    }

}
