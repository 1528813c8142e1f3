// Stand-in for the call media: the voice and video engine, the camera and the far end of a call, which can't be
// had here. A call connects at once (on the main thread), holds and ends; no sound or picture is made. A member
// invited to a group call rings until answer(number) is called (as a test does for the far end); the far end can
// also call the user (ring) and hang up.
package com.zalrebex.project.core.signal

import android.os.SystemClock
import com.zalrebex.project.MainApplication
import com.zalrebex.project.call.CallHelper

object CallMedia {
    /** The camera's preview size of a video call. */
    const val CAMERA_WIDTH = 640
    const val CAMERA_HEIGHT = 480

    fun start(session: AVSession) {
        MainApplication.mainHandler.post {
            if (session.state.value != CallState.CALLING) return@post
            if (session.isVideo) {
                session.cameraPreviewWidth = CAMERA_WIDTH
                session.cameraPreviewHeight = CAMERA_HEIGHT
            }
            session.startRelativeTime = SystemClock.elapsedRealtime()
            session.state.value = CallState.CONNECTED
        }
    }

    fun hold(session: AVSession, on: Boolean) {}

    fun end(session: AVSession) {
        ringing.clear()
    }

    /** The far end [number] calls the user. */
    fun ring(number: String, isVideo: Boolean) {
        CallHelper.incomingCall(number, isVideo)
    }

    /** The far end of the call in progress hangs up. */
    fun hangUp() {
        AVSession.currentAvSession?.hangUpCall()
    }

    private val ringing = HashMap<String, () -> Unit>()

    fun invite(number: String, answered: () -> Unit) {
        ringing[number] = answered
    }

    /** The invited member with this number picks up. */
    fun answer(number: String) {
        ringing.remove(number)?.invoke()
    }
}
