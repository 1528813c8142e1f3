package com.zalrebex.project.core.data.passCodeData

import com.zalrebex.project.core.dataaccess.dao.ConversationVisibilityStatusDao
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The code that hides chats (kept in the app's settings) and which chats it hides. */
class ConversationConfRepository {

    suspend fun isEnableCode(): Boolean = withContext(Dispatchers.IO) {
        ZangiConfigurationService.getBoolean(CONVERSATION_CODE_ENABLE, false)
    }

    /** The hide code; "" when none is set. */
    suspend fun getCodeAsync(): String = withContext(Dispatchers.IO) {
        ZangiConfigurationService.getString(CONVERSATION_CODE, null) ?: ""
    }

    /** Makes [code] the hide code and turns it on. */
    fun setCode(code: String) {
        ZangiConfigurationService.putString(CONVERSATION_CODE, code, true)
        ZangiConfigurationService.putBoolean(CONVERSATION_CODE_ENABLE, true, true)
    }

    /** Hides the chat [jid]. */
    fun setVisibilityStatus(jid: String?) = ConversationVisibilityStatusDao.set(jid, 1)

    /** Shows the chat [jid] again. */
    fun removeVisibilityStatus(jid: String?) = ConversationVisibilityStatusDao.set(jid, 0)

    private companion object {
        const val CONVERSATION_CODE_ENABLE = "CONVERSATION_VISIBILITY_CODE_ENABLE"
        const val CONVERSATION_CODE = "CONVERSATION_VISIBILITY_CODE"
    }
}
