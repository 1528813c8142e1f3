package com.zalrebex.project.call

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import com.zalrebex.project.MainActivity
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.core.managers.BlockContactManager
import com.zalrebex.project.core.services.impl.ZangiHTTPServices
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.core.utils.mainThread
import com.zalrebex.project.core.utils.onGlobalThread
import com.zalrebex.project.screens.sms.ConversationView
import com.zalrebex.project.utils.AlertDialogUtils
import com.zalrebex.project.core.signal.AVSession
import com.zalrebex.project.core.signal.CallMedia
import com.zalrebex.project.screens.BaseFragmentActivity
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.CallingFragmentActivity
import com.zalrebex.project.screens.groupcall.ScreenConferenceCall
import com.zalrebex.project.screens.phone.ScreenVideoCall
import resources.ResourceStrings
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
    fun _makeCall(activity: Activity?, phone: String?, name: String?) {
        activity ?: return
        startCall(activity, phone, isVideoCall, false)
        isVideoCall = false
    }

    /** Calls a number on the phone network through the app's call-out service. */
    @JvmStatic
    fun zangiOut(activity: Activity, phone: String?, name: String?) {
        startCall(activity, phone, false, true)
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

    /** Calls [number] ([e164] in the app when given); short numbers go out as call-outs. */
    @JvmStatic
    fun makeCall(activity: Activity?, number: String?, e164: String?, email: String?, isInternal: Boolean) {
        activity ?: return
        if (ZangiEngineUtils.isShortNumber(number)) zangiOut(activity, number, email) else _makeCall(activity, e164 ?: number, email)
    }

    /** A call-out to [number], unless it is blocked: then the user is asked to unblock it first. */
    @JvmStatic
    fun zangiOut(activity: Activity?, number: String?, email: String?, callback: ConversationView.blockNumberCallback?) {
        activity ?: return
        if (BlockContactManager.getBlockNumber(number) != null) {
            blockedContactCallOrSendMessageAlert(activity, number, callback)
        } else {
            zangiOut(activity, number, email)
        }
    }

    /** The call-out of the screens that ask for the number first; same checks as [zangiOut]. */
    @JvmStatic
    fun zangiOutVrappWithNewDialog(activity: Activity?, number: String?, email: String?, callback: ConversationView.blockNumberCallback?) =
        zangiOut(activity, number, email, callback)

    /** Tells that [number] is blocked and offers to unblock it; [callback] gets true once it is unblocked. */
    @JvmStatic
    fun blockedContactCallOrSendMessageAlert(activity: Activity?, number: String?, callback: ConversationView.blockNumberCallback?) {
        activity ?: return
        AlertDialogUtils.getAlertDialog(activity)
            .setMessage(R.string.blocked_contact_unblock_text)
            .setPositiveButton(R.string.unblock_contact) { _, _ ->
                BlockContactManager.unBlockContactNumber(listOfNotNull(number), ZangiEngineUtils.getZipCode() ?: "")
                callback?.callback(true)
            }
            .setNegativeButton(R.string.cancel) { _, _ -> callback?.callback(false) }
            .show()
    }

    /** Asks the server to call the user and [number] back; once it answers, [answered] runs and the user is told. */
    fun requestCallBack(number: String, answered: () -> Unit = {}) {
        onGlobalThread {
            val ok = ZangiHTTPServices.getInstance().requestCallBack(number)?.isOk == true
            mainThread {
                answered()
                BaseScreen.showCustomToast(MainApplication.mainContext, if (ok) ResourceStrings.callback_requested else ResourceStrings.not_connected)
            }
        }
    }

    /** A call from [number] comes in: its screen opens and it rings until it is answered or ended. */
    @JvmStatic
    fun incomingCall(number: String, isVideo: Boolean) {
        startCall(MainApplication.mainContext, number, isVideo, false, isIncoming = true)
    }

    /** Starts a group call of the group [groupUid] that calls [numbers], and opens its screen. */
    @JvmStatic
    fun startGroupCall(activity: Activity, groupUid: String?, numbers: List<String>) {
        startCall(activity, groupUid, false, false, conference = numbers.toTypedArray())
    }

    /** Starts the call, or the group call of [conference]'s numbers, and opens its screen; an incoming call waits to be answered. */
    private fun startCall(context: Context, number: String?, isVideo: Boolean, isCallOut: Boolean, isIncoming: Boolean = false, conference: Array<String>? = null) {
        if (number.isNullOrEmpty() || AVSession.currentAvSession != null) return
        val session = AVSession(UUID.randomUUID().toString(), number, isVideo, isCallOut)
        session.isIncoming = isIncoming
        session.isConference = conference != null
        AVSession.currentAvSession = session
        context.startActivity(Intent(context, CallingFragmentActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra(BaseFragmentActivity.FRAGMENT_CLASS, (if (conference == null) ScreenVideoCall::class.java else ScreenConferenceCall::class.java).name)
            .putExtra(ScreenConferenceCall.NUMBERS, conference))
        if (!isIncoming) CallMedia.start(session)
    }
}
