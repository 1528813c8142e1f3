/*
 * Mutable record of one chat's vanishing-message timer. StealthDao.getStealth builds it through
 * the cursor constructor. insertOrUpdateStealth writes the jid and the duration's seconds, then
 * sets stealthId from the insert.
 */
package com.zalrebex.project.core.model.sms;

import com.zalrebex.project.core.dataaccess.cursor.ZCursor;
import com.zalrebex.project.core.utils.StealthTimeEnum;

/** The stealth (vanishing messages) setting of one chat, a TABLE_STEALTH row; id -1 while not stored. */
public class Stealth {
    private long stealthId = -1;
    private String conversationJid;
    /**
     * OFF by default, so a new object already has a duration whose seconds StealthDao can write.
     */
    private StealthTimeEnum stealthDuration = StealthTimeEnum.OFF;

    public Stealth() {
    }

    /**
     * Leaves stealthId at -1 until StealthDao stores it.
     */
    public Stealth(String conversationJid, StealthTimeEnum stealthDuration) {
        this.conversationJid = conversationJid;
        this.stealthDuration = stealthDuration;
    }

    public Stealth(ZCursor c) {
        stealthId = c.getLong(c.getColumnIndex("TABLE_STEALTH_ID"));
        conversationJid = c.getString(c.getColumnIndex("TABLE_STEALTH_CONVERSATION_JID"));
        // The column holds seconds, as StealthDao writes them. fromSeconds turns them back into
        // the enum.
        stealthDuration = StealthTimeEnum.fromSeconds(c.getLong(c.getColumnIndex("TABLE_STEALTH_DURATION")));
    }

    public StealthTimeEnum getStealthDuration() {
        return stealthDuration;
    }

    public void setStealthDuration(StealthTimeEnum stealthDuration) {
        this.stealthDuration = stealthDuration;
    }

    public long getStealthId() {
        return stealthId;
    }

    public void setStealthId(long stealthId) {
        this.stealthId = stealthId;
    }

    public String getConversationJid() {
        return conversationJid;
    }

    public void setConversationJid(String conversationJid) {
        this.conversationJid = conversationJid;
    }
}
