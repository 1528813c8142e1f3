package com.zalrebex.project.core.model.sms;

/** One chat, with a person or a group. */
public class Conversation {

    private Group group;

    /** The group of a group chat, null for a chat with one person. */
    public Group getGroup() {
        return group;
    }

    public void setGroup(Group group) {
        this.group = group;
    }

    private String conversationJid;

    /** The chat's id: the other person's number, or the group's id. */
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

    /** The chat's id, as notifications and recents name it: the jid. */
    public String getConversationId() {
        return conversationJid;
    }
}
