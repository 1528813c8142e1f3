/*
 * Sorts group members so that the member whose full number matches the current user's number comes
 * last.
 */
package com.zalrebex.project.screens.groupcall

import com.zalrebex.project.core.model.sms.GroupMember
import com.zalrebex.project.core.utils.AppUserManager

internal class AddConfStartMembersComparator: Comparator<GroupMember> {

    override fun compare(
        o1: GroupMember?,
        o2: GroupMember?
    ): Int {
        // Booleans compare false before true, so a match sorts after a non-match; a null contact
        // number counts as no match.
        return compareValues(o1!!.contactNumber?.fullNumber == AppUserManager.getUserNumber(), o2!!.contactNumber?.fullNumber == AppUserManager.getUserNumber())
    }
}
