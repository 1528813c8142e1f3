package com.zalrebex.project.call

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import com.zalrebex.project.core.signal.AVSession
import java.util.UUID

/** Starts calls and copies texts for the screens. */
object CallHelper {
    private var isVideoCall = false

    @JvmStatic
    fun CopyToClipboard(context: Context, label: String, text: String?) {
        (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText(label, text))
    }

    /** Whether the next call starts with video. */
    @JvmStatic
    fun callVideo(isVideo: Boolean) {
        isVideoCall = isVideo
    }

    /** Calls another user of the app. */
    @JvmStatic
    fun _makeCall(activity: Activity, phone: String?, name: String?) {
        startCall(phone, false)
    }

    /** Calls a number on the phone network through the app's call-out service. */
    @JvmStatic
    fun zangiOut(activity: Activity, phone: String?, name: String?) {
        startCall(phone, true)
    }

    private fun startCall(number: String?, isCallOut: Boolean) {
        if (number.isNullOrEmpty() || AVSession.currentAvSession != null) return
        AVSession.currentAvSession = AVSession(UUID.randomUUID().toString(), number, isVideoCall, isCallOut)
    }
}
