package com.zalrebex.project.voice.managers

/** The voice message being recorded in the open chat. */
object VoiceManager {
    private var recording = false

    fun isRecording(): Boolean = recording

    /** Stops the recording; what was recorded waits in the player to be sent or dropped. */
    fun stopRecordAndPreparePlayer() {
        recording = false
    }
}
