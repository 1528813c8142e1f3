/*
 * Shows the current AVSession on a screen built by ScreenVideoCallUI and drives it from the
 * session's state. On CONNECTED it starts a timer that runs ScreenVideoCallInCallTimerTask every
 * second. On ENDED, or when there is no session, it finishes the activity. ScreenVideoCallFrame
 * recomputes the small video frame on the first connect, on size changes and on picture-in-picture
 * changes. The speaker button opens CallOutputDevicesController's dialog.
 */
package com.zalrebex.project.screens.phone

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zalrebex.project.core.getDp
import com.zalrebex.project.core.services.impl.MediaRoutingService
import com.zalrebex.project.core.signal.AVSession
import com.zalrebex.project.core.signal.CallState
import com.zalrebex.project.core.signal.CallViewManager
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.PictureInPictureHelper
import resources.DrawableResources
import resources.ResourceStrings
import java.util.Timer

/** The screen of the call in progress: the pictures, the call's time or hold state, the audio output, answer, hold, picture-in-picture and hang-up. */
class ScreenVideoCall : BaseScreen() {
    /**
     * Setting it also updates the button if the view exists; onCreateView applies the kept value
     * to each new button.
     */
    var speakerIcon: Int = DrawableResources.speaker
        set(value) {
            field = value
            ui?.speakerButton?.setImageResource(value)
        }
    val callOutputDevicesController = CallOutputDevicesController(this)

    /** Whether this call was put on hold for a call of the phone network; its audio comes back with the timer. */
    var isFroomGSMCall: Boolean = false
    /**
     * Null before onCreateView and after onDestroyView.
     */
    var ui: ScreenVideoCallUI? = null
        private set

    /** The call's length in ms as the timer last showed it. */
    var updatedTime: Long = 0
    /**
     * Non-null only from the first CONNECTED until the view is destroyed, so it also marks that
     * CONNECTED was already handled.
     */
    private var timer: Timer? = null
    /**
     * The session current when the view was created; later sessions are not picked up.
     */
    private var session: AVSession? = null
    /**
     * The observed value is cast to CallState.
     */
    private val callStateObserver = ScreenOutgoingCallObserver { state -> onCallState(state as CallState) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        session = AVSession.currentAvSession
        // isVideo decides whether the UI has video views at all.
        val ui = ScreenVideoCallUI(requireContext(), session?.isVideo == true)
        this.ui = ui
        ui.speakerButton.setImageResource(speakerIcon)
        ui.speakerButton.setOnClickListener { callOutputDevicesController.showDevicesDialog = true }
        // Toggles the session's local hold.
        ui.holdButton.setOnClickListener { session?.let { it.hold(!it.isLocalHold) } }
        ui.pipButton.setOnClickListener { enterPictureInPicture() }
        ui.endButton.setOnClickListener { session?.hangUpCall() }
        ui.answerButton.setOnClickListener { session?.answer() }
        ui.smallVideoLayoutSetCornerRadius(true)
        // Only a change of width or height recomputes the small frame, posted so it runs after the
        // layout pass.
        ui.addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) ui.post { ScreenVideoCallFrame(ui).updateSmallVideoFrame() }
        }
        return ui
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val session = session
        // With no session, the screen closes at once.
        if (session == null) activity?.finish() else session.state.observe(viewLifecycleOwner, callStateObserver)
    }

    private fun onCallState(state: CallState) {
        // The answer button shows only while an incoming call rings; every other state hides it.
        val ringing = state == CallState.CALLING && session?.isIncoming == true
        ui?.answerButton?.visibility = if (ringing) View.VISIBLE else View.GONE
        when (state) {
            CallState.CALLING -> ui?.toolbar?.setTitle(if (ringing) ResourceStrings.string_call_incoming else ResourceStrings.calling)
            // Repeated CONNECTED updates do nothing while a timer exists; the task starts at once
            // and repeats every 1000 ms.
            CallState.CONNECTED -> if (timer == null) {
                ui?.let { ScreenVideoCallFrame(it).updateSmallVideoFrame() }
                timer = Timer().apply { schedule(ScreenVideoCallInCallTimerTask(session!!, this@ScreenVideoCall, activity), 0, 1000) }
            }
            CallState.ENDED -> activity?.finish()
        }
    }

    private fun enterPictureInPicture() {
        val activity = activity ?: return
        // enterPictureInPictureMode with params needs API 26 (O); on older versions the button
        // does nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        // inPipMode takes the call's result, which is false if the system did not enter the mode.
        CallViewManager.inPipMode = activity.enterPictureInPictureMode(PictureInPictureHelper.createParamsBuilder().build())
        ui?.let { ScreenVideoCallFrame(it).updateSmallVideoFrame() }
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode)
        CallViewManager.inPipMode = isInPictureInPictureMode
        ui?.let { ScreenVideoCallFrame(it).updateSmallVideoFrame() }
    }

    /**
     * Paired with enableAudioWhileCall; both change the audio switch and the isFroomGSMCall flag
     * together.
     */
    fun disableAudioWhileCall() {
        MediaRoutingService.isAudioEnabled = false
        isFroomGSMCall = true
    }

    fun enableAudioWhileCall() {
        MediaRoutingService.isAudioEnabled = true
        isFroomGSMCall = false
    }

    override fun onDestroyView() {
        // The timer is cancelled so its task stops once the view is gone.
        timer?.cancel()
        timer = null
        ui = null
        super.onDestroyView()
    }

    companion object {
        /** The small preview's distance from the screen's edges. */
        val marginOfBorders: Float
            get() = getDp(16f)
    }
}
