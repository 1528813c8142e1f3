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

    private String displayEmail;
    private String e164number;
    private boolean systemMessage;

    /** The e-mail address of the chat's person, when the chat is by e-mail. */
    public String getDisplayEmail() {
        return displayEmail;
    }

    public void setDisplayEmail(String displayEmail) {
        this.displayEmail = displayEmail;
    }

    /** The chat's person's number in E.164 form. */
    public String getE164number() {
        return e164number;
    }

    public void setE164number(String e164number) {
        this.e164number = e164number;
    }

    /** Whether this is the app's own system-message chat. */
    public boolean isSystemMessage() {
        return systemMessage;
    }

    public void setSystemMessage(boolean systemMessage) {
        this.systemMessage = systemMessage;
    }
}
