/*
 * Mutable record of one protected chat. The cursor constructor fills both fields from their
 * columns, and PreventCaptureDao writes the jid and then sets the id from its insert.
 */
package com.zalrebex.project.core.model.sms;

import com.zalrebex.project.core.dataaccess.cursor.ZCursor;

/** The screen-capture protection of one chat, a TABLE_PREVENT_CAPTURE row; id -1 while not stored. */
public class PreventCapture {
    /**
     * Stays -1 until an insert sets it.
     */
    private long preventCaptureId = -1;
    private String conversationJid;

    public PreventCapture() {
    }

    /**
     * Expects the cursor already moved onto a row that has both columns.
     */
    public PreventCapture(ZCursor c) {
        preventCaptureId = c.getLong(c.getColumnIndex("TABLE_PREVENT_CAPTURE_ID"));
        conversationJid = c.getString(c.getColumnIndex("TABLE_PREVENT_CAPTURE_CONVERSATION_JID"));
    }

    public long getPreventCaptureId() {
        return preventCaptureId;
    }

    public void setPreventCaptureId(long preventCaptureId) {
        this.preventCaptureId = preventCaptureId;
    }

    public String getConversationJid() {
        return conversationJid;
    }

    public void setConversationJid(String conversationJid) {
        this.conversationJid = conversationJid;
    }
}
