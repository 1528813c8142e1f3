package com.zalrebex.project.screens.sms.groupchat

import com.zalrebex.project.core.managers.GroupCommand

/** A row of the group settings: its title, what it is set to, and the request it makes. */
class RoomSettingsInfoItem(val text: String, var description: String, var isEnabled: Boolean, val command: GroupCommand) {
    /** Whether its request waits for the server's answer. */
    var isLoading: Boolean = false
}
