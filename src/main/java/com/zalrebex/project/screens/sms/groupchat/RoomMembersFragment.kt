/*
 * Builds a plain list of the group's members, one text row each with the member's ID and role
 * label. It reads the current conversation from RoomManager while the view is created, and the
 * rows are not refreshed by this code afterwards.
 */
package com.zalrebex.project.screens.sms.groupchat

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import com.zalrebex.project.R
import com.zalrebex.project.core.managers.RoomManager
import com.zalrebex.project.core.model.sms.MemberRole
import com.zalrebex.project.screens.BaseScreen

/** The members of the group in the settings, each with its role (owner, admin or member). */
class RoomMembersFragment : BaseScreen() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // With no conversation, no group or no member list, orEmpty gives an empty list, so the
        // screen shows an empty ListView.
        val members = RoomManager.conversation?.group?.actualMembers.orEmpty()
        // A member with a null JID gets an empty name, so its row starts with the separator.
        val rows = members.map { member ->
            val role = when (member.memberType) {
                MemberRole.OWNER -> R.string.room_members_owner
                MemberRole.ADMIN -> R.string.room_members_admin
                MemberRole.MEMBER -> R.string.room_members_member
            }
            (member.memberJid ?: "") + " · " + getString(role)
        }
        val list = ListView(inflater.context)
        list.setBackgroundResource(R.color.background_color)
        // The adapter gets the ready-made strings, and no click listener is set on the list.
        list.adapter = ArrayAdapter(inflater.context, android.R.layout.simple_list_item_1, rows)
        return list
    }
}
