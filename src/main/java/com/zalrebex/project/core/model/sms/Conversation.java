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
}
