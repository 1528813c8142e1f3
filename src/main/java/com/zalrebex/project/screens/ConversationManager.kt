package com.zalrebex.project.screens

import android.app.Activity
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.screens.sms.ConversationView
import com.zalrebex.project.screens.sms.gallery.ZangiFileGalleryActivity
import java.lang.ref.WeakReference

/** Keeps the chat that is open and tells the screens about changes to the people they show. */
object ConversationManager {

    /** The chat open on screen, null when none is. */
    var currentConversation: Conversation? = null

    /** The activity that shows the chat screen, while it exists. */
    var activity: WeakReference<Activity>? = null

    /** The chat screen, while it exists. */
    var conversationScreenRef: WeakReference<ConversationView>? = null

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

    /** The profile of [number] changed: screens showing that user reload its name and picture. */
    fun profileChanged(number: String?) {
        if (number.isNullOrEmpty()) return
        NotificationCenter.postNotificationName(NotificationCenter.NotificationType.PROFILE_CHANGED, number)
    }
}
