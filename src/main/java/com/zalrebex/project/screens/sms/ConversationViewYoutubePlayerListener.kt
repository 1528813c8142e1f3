/*
 * Reacts to the YouTube player fragment for one message: dismissal turns the screen's playing mode
 * off, and an error hands the message's msg to the adapter's link handling, throwing if msg is
 * null.
 */
package com.zalrebex.project.screens.sms

import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.screens.YoutubePlayerFragment

class ConversationViewYoutubePlayerListener(
    private val view: ConversationView,
    private val message: ZangiMessage
) : YoutubePlayerFragment.YoutubePlayerDismissListener {
    override fun disMiss() {
        view.setYoutubeVideoPlayingMode(false)
    }

    override fun error() {
        view.conversationAdapter?.linkClickFunctional(message.msg!!, message)
    }

}
