package com.zalrebex.project.screens

import android.app.Activity
import android.content.Intent
import com.zalrebex.project.R
import com.zalrebex.project.core.dataaccess.dao.ConversationDao
import com.zalrebex.project.core.model.sms.PreventCapture
import com.zalrebex.project.core.model.sms.PreventCaptureDao
import com.zalrebex.project.core.model.sms.Stealth
import com.zalrebex.project.utils.AlertDialogUtils
import com.zalrebex.project.core.managers.PremiumManager
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.StealthTimeEnum
import com.zalrebex.project.screens.settings.premium.PremiumActivity
import com.zalrebex.project.screens.sms.ConversationView
import com.zalrebex.project.screens.sms.gallery.ZangiFileGalleryActivity
import java.lang.ref.WeakReference

/** Keeps the chat that is open and tells the screens about changes to the people they show. */
object ConversationManager {

    /** The chat open on screen, null when none is. */
    var currentConversation: Conversation? = null

    /** The activity showing the open chat. */
    var activity: WeakReference<Activity>? = null

    /** The open chat screen. */
    var conversationScreenRef: WeakReference<ConversationView>? = null

    /**
     * Stealth mode is a premium feature: in a chat with stealth mode on, a user whose premium ended is sent to the
     * premium screen; true when that happened.
     */
    fun stealthModeExpiredGoToPremiumScreen(): Boolean {
        val stealth = currentConversation?.stealth ?: return false
        if (stealth.stealthDuration == StealthTimeEnum.OFF || PremiumManager.isPremium) return false
        activity?.get()?.let { it.startActivity(Intent(it, PremiumActivity::class.java)) }
        return true
    }

    /** The gallery opened from the chat, while it exists. */
    private var galleryActivity: WeakReference<ZangiFileGalleryActivity>? = null

    /** The jid of the chat open on screen, null when none is. */
    fun getCurrentJid(): String? = currentConversation?.conversationJid

    fun setGalleryActivity(gallery: WeakReference<ZangiFileGalleryActivity>) {
        galleryActivity = gallery
    }

    /** Shows [text] as the preview of [conversation]'s last message. */
    fun setLastMessageToConversation(text: String, conversation: Conversation) {
        conversation.lastMessage = text
    }

    /** Whether the messages going out came from a share into the app. */
    var fromShareActivity = false

    /** The profile of [number] changed: screens showing that user reload its name and picture. */
    fun profileChanged(number: String?) {
        if (number.isNullOrEmpty()) return
        NotificationCenter.postNotificationName(NotificationCenter.NotificationType.PROFILE_CHANGED, number)
    }

    /** The group creation was opened from a contact's info screen: it starts with that contact picked. */
    var createGroupFromContactInfoPage = false

    fun sharedIntance(): ConversationManager = this

    /** Closes the open chat screen, if any. */
    fun finishActivity() {
        conversationScreenRef?.get()?.let { screen -> if (screen.isAdded) screen.parentFragmentManager.popBackStack() }
        conversationScreenRef = null
    }

    /** Asks for the hidden-chats PIN [passCode]; [onSuccess] runs once it is typed right, [showKeypad] opens the keyboard. */
    fun showEnterHideConversationPinDialog(context: android.content.Context?, passCode: String, showKeypad: (android.view.View) -> Unit, onSuccess: () -> Unit) {
        context ?: return
        val input = android.widget.EditText(context).apply { inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD }
        val dialog = AlertDialogUtils.getAlertDialog(context).setTitle(R.string.enter_pin_title).setView(input)
            .setPositiveButton(R.string.ok) { _, _ -> if (input.text.toString() == passCode) onSuccess() }
            .setNegativeButton(R.string.cancel, null)
            .show()
        AlertDialogUtils.setCurrentDialog(dialog)
        input.post { showKeypad(input) }
    }

    /** Turns screenshot blocking of [conversation] off. */
    fun preventCaptureModeOff(conversation: Conversation, activity: Activity?) {
        conversation.preventCapture = null
        ConversationDao.updateConversationPreventCaptureState(conversation)
        NotificationCenter.postNotificationName(NotificationCenter.NotificationType.PREVENT_CAPTURE_CHANGED, conversation)
    }

    /** Tells a user who is not premium that blocking screenshots needs premium. */
    fun showPreventCaptureOpenPremiumActivityDialog(activity: Activity?) = PremiumManager.showDialogForPremium(activity, R.string.block_screenshots_premium_text)

    /** Asks whether screenshots of [conversation] are blocked. */
    fun showPreventCaptureModeCurrentDialog(conversation: Conversation?, activity: Activity?) {
        if (conversation == null || activity == null) return
        AlertDialogUtils.getAlertDialog(activity).setTitle(R.string.block_screenshots)
            .setPositiveButton(R.string.turn_on) { _, _ ->
                conversation.preventCapture = PreventCapture().apply { conversationJid = conversation.conversationJid }
                PreventCaptureDao.insertOrUpdatePreventCapture(conversation.preventCapture)
                ConversationDao.updateConversationPreventCaptureState(conversation)
                NotificationCenter.postNotificationName(NotificationCenter.NotificationType.PREVENT_CAPTURE_CHANGED, conversation)
            }
            .setNegativeButton(R.string.turn_off) { _, _ -> preventCaptureModeOff(conversation, activity) }
            .show()
    }

    /** Tells a user who is not premium that stealth mode needs premium. */
    fun showStealthModeOpenPremiumActivityDialog(activity: Activity?) = PremiumManager.showDialogForPremium(activity, R.string.stealth_mode_text)

    /** Asks whether the messages of [conversation] delete themselves; [changed] runs after a choice. */
    fun showStealthModeCurrentDialog(conversation: Conversation?, activity: Activity?, changed: () -> Unit) {
        if (conversation == null || activity == null) return
        AlertDialogUtils.getAlertDialog(activity).setTitle(R.string.stealth_mode).setMessage(R.string.stealth_mode_text)
            .setPositiveButton(R.string.turn_on) { _, _ ->
                conversation.stealth = Stealth(conversation.conversationJid, StealthTimeEnum.DAY_1)
                ConversationDao.updateConversationStealthTime(conversation)
                NotificationCenter.postNotificationName(NotificationCenter.NotificationType.STEALTH_MODE_CHANGED, conversation)
                changed()
            }
            .setNegativeButton(R.string.turn_off) { _, _ ->
                conversation.stealth = null
                ConversationDao.updateConversationStealthTime(conversation)
                NotificationCenter.postNotificationName(NotificationCenter.NotificationType.STEALTH_MODE_CHANGED, conversation)
                changed()
            }
            .show()
    }

    /** Shows [conversation]'s current settings in the open chat screen when it is that chat. */
    fun updateConversationUIInfoIfNeeded(conversation: Conversation?) {
        if (conversation != null && currentConversation?.conversationJid == conversation.conversationJid) currentConversation = conversation
    }
}
