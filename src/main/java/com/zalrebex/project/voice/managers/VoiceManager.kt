package com.zalrebex.project.voice.managers

import android.media.MediaRecorder
import java.io.File

/** The voice message being recorded in the open chat. */
object VoiceManager {
    private var recorder: MediaRecorder? = null

    /** The file of the last recording, which waits there to be sent or dropped. */
    var recordedFile: String? = null
        private set

    fun isRecording(): Boolean = recorder != null

    /** Records the microphone into [path] (AAC in MPEG-4). */
    fun startRecord(path: String) {
        File(path).parentFile?.mkdirs()
        recorder = MediaRecorder().apply {
            try {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setOutputFile(path)
                prepare()
                start()
            } catch (e: Exception) {
                release()
                throw e
            }
        }
        recordedFile = path
    }

    /** Stops the recording; what was recorded waits in [recordedFile] to be sent or dropped. */
    fun stopRecordAndPreparePlayer() {
        val recorder = recorder ?: return
        this.recorder = null
        try {
            recorder.stop()
        } catch (e: RuntimeException) {
            // stopped at once: nothing was recorded
            recordedFile = null
        }
        recorder.release()
    }
}
