package com.zalrebex.project.screens

import android.app.Activity
import android.content.Intent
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
}
