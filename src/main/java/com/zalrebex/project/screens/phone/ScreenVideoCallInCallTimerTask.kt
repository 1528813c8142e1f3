/*
 * Scheduled as a TimerTask, it refreshes the call toolbar title on each tick. A local hold shows
 * the on-hold text, a remote hold shows the other-call text, and otherwise the title is the
 * elapsed time as mm:ss. Audio changes made because of a concurrent GSM call, and the title
 * itself, are posted to the UI thread.
 */
package com.zalrebex.project.screens.phone

import android.app.Activity
import android.os.SystemClock
import com.zalrebex.project.core.services.impl.MediaRoutingService
import com.zalrebex.project.core.signal.AVSession
import resources.ResourceStrings
import java.util.TimerTask
import java.util.concurrent.TimeUnit

class ScreenVideoCallInCallTimerTask internal constructor(
    private val avSession: AVSession,
    private val call: ScreenVideoCall,
    private val activity: Activity?
) : TimerTask() {
    override fun run() {
        // A local hold is checked first, so it wins when both sides hold.
        val title = if (avSession.isLocalHold) {
            val onHoldTitle = call.getString(ResourceStrings.call_on_hold)
            activity!!.runOnUiThread {
                if (MediaRoutingService.isInGSMCall && !call.isFroomGSMCall) {
                    call.disableAudioWhileCall()
                }
            }
            onHoldTitle
        } else if (avSession.isRemoteHold) {
            call.getString(ResourceStrings.is_on_anoter_call_hold)
        } else {
            // Without a timer view the title becomes empty.
            if (call.ui?.timerTextView != null) {
                // Uses monotonic elapsedRealtime since session start. For example, 125000 ms gives
                // minutes 2 and seconds 125-120=5, so "02:05"; minutes do not wrap at an hour, so
                // 3700 s shows "61:40".
                call.updatedTime = SystemClock.elapsedRealtime() - avSession.startRelativeTime
                val time = String.format(
                    "%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(call.updatedTime),
                    TimeUnit.MILLISECONDS.toSeconds(call.updatedTime) - TimeUnit.MINUTES.toSeconds(
                        TimeUnit.MILLISECONDS.toMinutes(call.updatedTime)
                    )
                )
                activity!!.runOnUiThread {
                    if (call.isFroomGSMCall) {
                        call.enableAudioWhileCall()
                    }
                }
                time
            } else {
                ""
            }
        }
        activity?.runOnUiThread { call.ui?.toolbar?.title = title }
    }
}
