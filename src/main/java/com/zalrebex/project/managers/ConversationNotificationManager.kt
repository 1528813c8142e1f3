/*
 * Forwards per-conversation notification preview flags to StorageService. The two getters differ
 * only in their fallback: true for the default status and null for the plain status.
 */
package com.zalrebex.project.managers

import com.zalrebex.project.core.services.impl.StorageService

object ConversationNotificationManager {

   fun deleteNotificationStatus(jid: String?) {
        StorageService.deleteNotificationStatus(jid)
    }

    fun getDefaultNotificationStatus(key: String): Boolean? {
        return StorageService.getBooleanSettingFromNotificationPreview(key, true)
    }
    
    fun getNotificationStatus(key: String): Boolean? {
        return StorageService.getBooleanSettingFromNotificationPreview(key, null)
    }

    fun insertNotificationStatus(jid: String?, isDefult: Boolean) {
        // The flag is stored as its string form under the jid key.
        StorageService.setSettings(jid, isDefult.toString())
    }
}
