package com.zalrebex.project.items

import com.zalrebex.project.core.model.mute.Mute

/** A row of a list of choices (such as the mute durations): its text and the choice it stands for. */
class MuteListItem {
    var muteName: String? = null
    var muteType: Mute.MuteType? = null
}
