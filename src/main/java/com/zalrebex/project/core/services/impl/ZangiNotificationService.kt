/*
 * Builds and posts one Android notification per show call, using only the fields of the
 * ZNotification it gets. A hidden notification stops it before anything is posted. On API 26 and
 * up it first makes sure the "messages" channel exists, then builds the notification against it.
 * The tag and id it is posted under decide which earlier notification it replaces.
 */
package com.zalrebex.project.core.services.impl

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.zalrebex.project.MainActivity
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.dataBase.ZNotification
import com.zalrebex.project.managers.ConversationNotificationManager
import res.DrawableResources
import res.ResourceStrings

/** The app's notifier: posts a ZNotification (message, call, missed call) through Android's NotificationManager. */
object ZangiNotificationService {
    /**
     * The same id both creates the channel and builds the notification on API 26 and up; the two
     * must match.
     */
    const val CHANNEL_ID = "messages"
    const val TAG_MESSAGE = "message"
    const val TAG_CALL = "call"

    /**
     * Posts [notification] unless its chat is hidden. A message shows its text only when the chat's preview (else the
     * default preview) is on and the chat is not in stealth mode. Tapping it opens the chat.
     */
    fun show(notification: ZNotification): Boolean {
        if (notification.isHidden) return false
        val context = MainApplication.mainContext
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, context.getString(ResourceStrings.notification_channel_messages), NotificationManager.IMPORTANCE_HIGH))
        }
        // An empty msgId marks a call or missed call, and those always show their text.
        val isMessage = notification.msgId.isNotEmpty()
        // The per-chat setting wins, then the default preview setting, then true when neither is
        // set.
        val preview = ConversationNotificationManager.getNotificationStatus("NOTIFICATION" + notification.conversationId)
            ?: ConversationNotificationManager.getDefaultNotificationStatus("com.vrmessaging.vrapp.SHOW_PREVIEW") ?: true
        val intent = Intent(context, MainActivity::class.java)
            .putExtra("com.vrmessaging.vrapp.OPEN_CONVERSATION", notification.conversationId)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // The request code is the chat id's hash, so each chat gets its own PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes the extras when the same chat notifies again.
        val builder = (if (Build.VERSION.SDK_INT >= 26) Notification.Builder(context, CHANNEL_ID) else Notification.Builder(context))
            .setSmallIcon(DrawableResources.ic_notification)
            .setContentTitle(notification.name)
            .setAutoCancel(!notification.isInCall)
            .setOngoing(notification.isInCall)
            .setContentIntent(PendingIntent.getActivity(context, notification.conversationId.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
        // For example, a message in a chat with preview off shows only the sender's name as its
        // title.
        if (!isMessage || (preview && !notification.isStealthModeOn)) builder.setContentText(notification.msg)
        // A time of 0 or less leaves the system's default timestamp.
        if (notification.time > 0) builder.setWhen(notification.time).setShowWhen(true)
        // With no id of its own (negative), later notifications of the same chat replace the
        // earlier one.
        val id = if (notification.id >= 0) notification.id else notification.conversationId.hashCode()
        // The tag keeps a message and a call with equal ids from replacing each other.
        manager.notify(if (isMessage) TAG_MESSAGE else TAG_CALL, id, builder.build())
        return true
    }
}
