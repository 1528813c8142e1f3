package com.zalrebex.project.core.model.sms;

import com.zalrebex.project.core.dataaccess.cursor.ZCursor;
import com.zalrebex.project.core.dataaccess.dao.ContactNumberDao;
import com.zalrebex.project.core.model.contact.ContactNumber;
import com.zalrebex.project.core.model.mute.Mute;
import com.zalrebex.project.utils.SearchUtils;

import java.util.Date;

/** One chat, with a person or a group. */
public class Conversation {

    private Group group;

    public Conversation() {
    }

    /** The conversation of a t_conversation row, with its group, stealth and prevent-capture rows when joined. */
    public Conversation(ZCursor c) {
        conversationFildId = c.getLong(c.getColumnIndex("c_conversation_id"));
        conversationJid = c.getString(c.getColumnIndex("c_conversation_jid"));
        displayEmail = c.getString(c.getColumnIndex("c_conversation_email"));
        incompleteText = c.getString(c.getColumnIndex("c_incomplete_text"));
        replyMessageId = c.getString(c.getColumnIndex("c_reply_message_id"));
        editMessageId = c.getString(c.getColumnIndex("c_edit_message_id"));
        backgroundPath = c.getString(c.getColumnIndex("c_background"));
        lastMessageId = c.getString(c.getColumnIndex("c_last_message_id"));
        lastUpdateDate = c.getLong(c.getColumnIndex("c_last_update_date"));
        int groupIndex = c.getColumnIndex("c_group_id");
        groupId = c.isNull(groupIndex) ? null : c.getLong(groupIndex);
        pinned = c.getInt(c.getColumnIndex("c_conv_pinned")) == 1;
        pinnedDate = c.getLong(c.getColumnIndex("c_conv_pin_date"));
        outgoingSMS = c.getInt(c.getColumnIndex("is_outgoing_sms")) == 1;
        lastMessage = c.getString(c.getColumnIndex("c_conversation_last_message"));
        notifyScreenRec = c.getInt(c.getColumnIndex("table_conv_is_notify_screen_rec")) == 1;
        lastReactionId = c.getString(c.getColumnIndex("TABLE_CONVERSATION_LAST_REACTION_ID"));
        fromServer = c.getInt(c.getColumnIndex("TABLE_CONVERSATION_SERVER")) == 1;
        unreadMsgCount = c.getInt(c.getColumnIndex("c_conversation_unread_messages_count"));
        if (!c.isNull(c.getColumnIndex("g_group_id"))) {
            group = new Group(c);
        }
        if (!c.isNull(c.getColumnIndex("TABLE_STEALTH_ID"))) {
            stealth = new Stealth(c);
        }
        if (!c.isNull(c.getColumnIndex("TABLE_PREVENT_CAPTURE_ID"))) {
            preventCapture = new PreventCapture(c);
        }
    }

    /** The group of a group chat, null for a chat with one person. */
    public Group getGroup() {
        return group;
    }

    public void setGroup(Group group) {
        this.group = group;
    }

    private String conversationJid;

    /** The chat's id: the other person's number, or the group's id. */
    /** The group's settings (null for a one-to-one chat), as the group settings screen reads them. */
    public AdminState getAdminState() {
        return group == null || group.getConfiguration() == null ? null : group.getConfiguration().getAdminState();
    }

    public MemberConfigeState getEditNameState() {
        return group == null || group.getConfiguration() == null ? null : group.getConfiguration().getEditNameState();
    }

    public MemberConfigeState getEditPhotoState() {
        return group == null || group.getConfiguration() == null ? null : group.getConfiguration().getEditPhotoState();
    }

    public MemberConfigeState getAddMemberState() {
        return group == null || group.getConfiguration() == null ? null : group.getConfiguration().getAddMemberState();
    }

    /** How many of the group's members are the owner or admins; null when the members aren't loaded. */
    public Integer getAdminsCount() {
        if (group == null || group.getActualMembers() == null) return null;
        int count = 0;
        for (GroupMember member : group.getActualMembers()) {
            if (member.getMemberType() != MemberRole.MEMBER) count++;
        }
        return count;
    }

    /** The signed-in user as a member of the group; null when not one. */
    public GroupMember getMe() {
        if (group == null || group.getActualMembers() == null) return null;
        String username = SearchUtils.INSTANCE.getUsername();
        for (GroupMember member : group.getActualMembers()) {
            if (member.getMemberJid() != null && member.getMemberJid().equals(username)) return member;
        }
        return null;
    }

    /** Whether a group call of this chat is going on. */
    public boolean hasConferenceCall() {
        return group != null && group.hasConferenceCall();
    }

    public String getConversationJid() {
        return conversationJid;
    }

    public void setConversationJid(String conversationJid) {
        this.conversationJid = conversationJid;
    }

    /** Whether this is a group chat. */
    public boolean isGroup() {
        return group != null;
    }

    private long conversationFildId;
    private String displayEmail;
    private String incompleteText;
    private String replyMessageId;
    private String editMessageId;
    private String backgroundPath;
    private String lastMessageId;
    private String lastMessage;
    private String lastReactionId;
    private long lastUpdateDate;
    private Long groupId;
    private boolean pinned;
    private long pinnedDate;
    private boolean outgoingSMS;
    private boolean fromServer;
    private boolean notifyScreenRec;
    private boolean systemMessage;
    private boolean complete;
    private int unreadMsgCount;
    private ZangiMessage zangiMessages;
    private Stealth stealth;
    private PreventCapture preventCapture;
    private Mute currentMute;
    private ContactNumber contactNumber;
    private Date displayDate;

    /** The t_conversation row id; every update is keyed by it. */
    public long getConversationFildId() {
        return conversationFildId;
    }

    public void setConversationFildId(long conversationFildId) {
        this.conversationFildId = conversationFildId;
    }

    /** The chat's id as the other stores key it: the jid, "" when it has none. */
    public String getConversationId() {
        return conversationJid == null ? "" : conversationJid;
    }

    public String getDisplayEmail() {
        return displayEmail;
    }

    public void setDisplayEmail(String displayEmail) {
        this.displayEmail = displayEmail;
    }

    /** The draft the user left in the chat's input. */
    public String getIncompleteText() {
        return incompleteText;
    }

    public void setIncompleteText(String incompleteText) {
        this.incompleteText = incompleteText;
    }

    public String getReplyMessageId() {
        return replyMessageId;
    }

    public void setReplyMessageId(String replyMessageId) {
        this.replyMessageId = replyMessageId;
    }

    public String getEditMessageId() {
        return editMessageId;
    }

    public void setEditMessageId(String editMessageId) {
        this.editMessageId = editMessageId;
    }

    public String getBackgroundPath() {
        return backgroundPath;
    }

    public void setBackgroundPath(String backgroundPath) {
        this.backgroundPath = backgroundPath;
    }

    /** The msgId of the chat's last message. */
    public String getLastMessageId() {
        return lastMessageId;
    }

    public void setLastMessageId(String lastMessageId) {
        this.lastMessageId = lastMessageId;
    }

    /** The preview text of the chat's last message. */
    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public String getLastReactionId() {
        return lastReactionId;
    }

    public void setLastReactionId(String lastReactionId) {
        this.lastReactionId = lastReactionId;
    }

    /** When the chat last changed, in ms; chats are listed newest first by it. */
    public long getLastUpdateDate() {
        return lastUpdateDate;
    }

    public void setLastUpdateDate(long lastUpdateDate) {
        this.lastUpdateDate = lastUpdateDate;
    }

    /** The t_group row id of a group chat. */
    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public boolean isPinned() {
        return pinned;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public long getPinnedDate() {
        return pinnedDate;
    }

    public void setPinnedDate(long pinnedDate) {
        this.pinnedDate = pinnedDate;
    }

    public boolean isOutgoingSMS() {
        return outgoingSMS;
    }

    public void setOutgoingSMS(boolean outgoingSMS) {
        this.outgoingSMS = outgoingSMS;
    }

    /** Whether the chat was made from the server's history, not on this device. */
    public boolean isFromServer() {
        return fromServer;
    }

    public void setFromServer(boolean fromServer) {
        this.fromServer = fromServer;
    }

    public boolean getNotifyScreenRec() {
        return notifyScreenRec;
    }

    public void setNotifyScreenRec(boolean notifyScreenRec) {
        this.notifyScreenRec = notifyScreenRec;
    }

    /** Whether this is the chat with the system account. */
    public boolean getSystemMessage() {
        return systemMessage;
    }

    public boolean isSystemMessage() {
        return systemMessage;
    }

    public void setSystemMessage(boolean systemMessage) {
        this.systemMessage = systemMessage;
    }

    public boolean getComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public int getUnreadMsgCount() {
        return unreadMsgCount;
    }

    public void setUnreadMsgCount(int unreadMsgCount) {
        this.unreadMsgCount = unreadMsgCount;
    }

    /** The chat's last message, null when it has none. */
    public ZangiMessage getZangiMessages() {
        return zangiMessages;
    }

    public void setZangiMessages(ZangiMessage zangiMessages) {
        this.zangiMessages = zangiMessages;
    }

    public Stealth getStealth() {
        return stealth;
    }

    public void setStealth(Stealth stealth) {
        this.stealth = stealth;
    }

    public PreventCapture getPreventCapture() {
        return preventCapture;
    }

    public void setPreventCapture(PreventCapture preventCapture) {
        this.preventCapture = preventCapture;
    }

    public Mute getCurrentMute() {
        return currentMute;
    }

    public void setCurrentMute(Mute currentMute) {
        this.currentMute = currentMute;
    }

    /** The number of the person in a one-to-one chat. */
    public ContactNumber getContactNumber() {
        return contactNumber;
    }

    public void setContactNumber(ContactNumber contactNumber) {
        this.contactNumber = contactNumber;
    }

    public Date getDisplayDate() {
        return displayDate;
    }

    public void setDisplayDate(Date displayDate) {
        this.displayDate = displayDate;
    }

    /** The number of a one-to-one chat, stored first when the app doesn't know it; null for a group. */
    public ContactNumber createContactNumberForConversationIfNeeded() {
        if (isGroup()) {
            return null;
        }
        if (contactNumber == null) {
            contactNumber = ContactNumberDao.INSTANCE.createContactNumberIfNeeded(getConversationId(), displayEmail);
        }
        return contactNumber;
    }

    private String e164number;

    /** The chat's person's number in E.164 form. */
    public String getE164number() {
        return e164number;
    }

    public void setE164number(String e164number) {
        this.e164number = e164number;
    }

    /** 0 while the chat is shown in the lists, 1 once it is hidden. */
    public int getVisibilityStatus() {
        com.zalrebex.project.core.dataaccess.dao.ConversationVisibilityStatus status =
                com.zalrebex.project.core.dataaccess.dao.ConversationVisibilityStatusDao.INSTANCE.get(conversationJid);
        return status == null ? 0 : status.getVisibilityStatus();
    }

    /** Whether the chat's messages delete themselves (stealth mode is set). */
    public boolean isStealthModeOn() {
        return stealth != null;
    }

    /** Whether screenshots of the chat are blocked. */
    public boolean isPreventCaptureModeOn() {
        return preventCapture != null;
    }
}
