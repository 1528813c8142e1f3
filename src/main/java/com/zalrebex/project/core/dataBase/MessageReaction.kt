package com.zalrebex.project.core.dataBase

import com.zalrebex.project.MainApplication
import resources.ResourceStrings

/** A reaction to a message: [msg] is the reaction, [rel] the id of the message it answers. */
object MessageReaction {
    /** The text that tells of a reaction in a notification. */
    fun getReactionDisplayText(msg: String, rel: String): String =
        String.format(MainApplication.mainContext.getString(ResourceStrings.reaction_message), msg)
}
