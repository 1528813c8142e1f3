package com.zalrebex.project.voice.managers

import android.media.MediaPlayer
import com.zalrebex.project.core.model.sms.ZangiMessage

/** The voice message that plays (or is paused) in the open chat, the next one following on by itself. */
object MediaAutoPlayNextManager {
    var isPlaying = false
    var isPause = false
    private var message: ZangiMessage? = null
    private var player: MediaPlayer? = null

    fun getMessage(): ZangiMessage? = message

    /**
     * Plays the voice of [message], or pauses and goes on with it when it is the one playing; [onEnd] runs when it
     * has played to its end. False when its file can't be played.
     */
    fun playOrPause(message: ZangiMessage, onEnd: () -> Unit): Boolean {
        val current = player
        if (current != null && this.message?.msgId == message.msgId) {
            if (isPlaying) current.pause() else current.start()
            isPlaying = !isPlaying
            isPause = !isPlaying
            return true
        }
        stop()
        val next = MediaPlayer()
        try {
            next.setDataSource(message.filePath)
            next.prepare()
        } catch (e: Exception) {
            next.release()
            return false
        }
        next.setOnCompletionListener {
            stop()
            onEnd()
        }
        next.start()
        player = next
        this.message = message
        isPlaying = true
        return true
    }

    /** Ends the playing voice message. */
    fun stop() {
        player?.release()
        player = null
        message = null
        isPlaying = false
        isPause = false
    }
}
