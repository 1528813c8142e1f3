package com.zalrebex.project.voice.managers

import com.zalrebex.project.core.model.sms.ZangiMessage

/** The voice message that plays (or is paused) in the open chat, the next one following on by itself. */
object MediaAutoPlayNextManager {
    var isPlaying = false
    var isPause = false
    private var message: ZangiMessage? = null

    fun getMessage(): ZangiMessage? = message
}
