package com.zalrebex.project.call

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import com.zalrebex.project.MainActivity
import com.zalrebex.project.core.signal.AVSession
import com.zalrebex.project.core.signal.CallMedia
import com.zalrebex.project.screens.BaseFragmentActivity
import com.zalrebex.project.screens.CallingFragmentActivity
import com.zalrebex.project.screens.phone.ScreenVideoCall
import java.util.UUID

/** Starts calls and copies texts for the screens. */
object CallHelper {
    private var isVideoCall = false

    @JvmStatic
    fun CopyToClipboard(context: Context, label: String, text: String?) {
        (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText(label, text))
    }

    /** Whether the next call starts with video; false when a call is on already, so none can start. */
    @JvmStatic
    fun callVideo(isVideo: Boolean): Boolean {
        isVideoCall = isVideo
        return AVSession.currentAvSession == null
    }

    /** Calls another user of the app. */
    @JvmStatic
    fun _makeCall(activity: Activity, phone: String?, name: String?) {
        startCall(activity, phone, false)
    }

    /** Calls a number on the phone network through the app's call-out service. */
    @JvmStatic
    fun zangiOut(activity: Activity, phone: String?, name: String?) {
        startCall(activity, phone, true)
    }

    /** Calls [number] on the phone network (call out). */
    @JvmStatic
    fun CallOut(activity: Activity?, number: String?, email: String?) {
        activity ?: return
        zangiOut(activity, number, null)
    }

    /** Calls the user [number] ([email]), with video when [isVideo]; [action] and [videoExtra] name the call request. */
    @JvmStatic
    fun call(activity: Activity?, number: String?, email: String?, action: String, videoExtra: String, isVideo: Boolean) {
        activity ?: return
        callVideo(isVideo)
        _makeCall(activity, number, null)
    }

    /** Opens the chat with [number]: the home screen is brought up with it in the extra OPEN_CONVERSATION. */
    @JvmStatic
    fun StartChat(activity: Activity?, number: String?, email: String?) {
        if (activity == null || number.isNullOrEmpty()) return
        val intent = Intent(activity, MainActivity::class.java)
        intent.putExtra("com.vrmessaging.vrapp.OPEN_CONVERSATION", number)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        activity.startActivity(intent)
    }

    /** Starts the call; a video call opens the call screen. */
    private fun startCall(activity: Activity, number: String?, isCallOut: Boolean) {
        if (number.isNullOrEmpty() || AVSession.currentAvSession != null) return
        val session = AVSession(UUID.randomUUID().toString(), number, isVideoCall, isCallOut)
        AVSession.currentAvSession = session
        if (session.isVideo) {
            activity.startActivity(Intent(activity, CallingFragmentActivity::class.java)
                .putExtra(BaseFragmentActivity.FRAGMENT_CLASS, ScreenVideoCall::class.java.name))
        }
        CallMedia.start(session)
    }
}
