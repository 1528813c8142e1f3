package com.zalrebex.project.core.services

import com.zalrebex.project.core.dataaccess.dao.ConversationDao
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.core.utils.NotificationCenter

/** The counts shown on the app's badges. */
object BadgeManager {
    private const val MISSED_CALLS_COUNT = "MISSED_CALLS_COUNT"

    fun getMissedCallsCount(): Int = ZangiConfigurationService.getInt(MISSED_CALLS_COUNT, 0)

    val missedCallsCount: Int
        @JvmName("missedCallsCount") get() = getMissedCallsCount()

    fun setMissedCallsCount(count: Int) = ZangiConfigurationService.putInt(MISSED_CALLS_COUNT, count, true)

    /** Recounts the unread messages of the chats and tells the screens that show the count. */
    fun calculateMessageBadges() {
        NotificationCenter.postNotificationName(NotificationCenter.NotificationType.CONVERSATION_CHANGED, ConversationDao.getAllUnreadMessagesCount())
    }
}
