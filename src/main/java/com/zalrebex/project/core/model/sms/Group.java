package com.zalrebex.project.core.model.sms;

import java.util.List;

/** The group part of a group conversation. */
public class Group {

    private List<GroupMember> actualMembers;

    /** The members currently in the group; null when not loaded. */
    public List<GroupMember> getActualMembers() {
        return actualMembers;
    }

    public void setActualMembers(List<GroupMember> actualMembers) {
        this.actualMembers = actualMembers;
    }

    private String filedUid;
    private String name;
    private Conversation conversation;

    /** The group's id on the server. */
    public String getFiledUid() {
        return filedUid;
    }

    public void setFiledUid(String filedUid) {
        this.filedUid = filedUid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The group's name as shown. */
    public String getFiledName() {
        return name;
    }

    /** The group's conversation; null when not loaded. */
    public Conversation getConversation() {
        return conversation;
    }

    public void setConversation(Conversation conversation) {
        this.conversation = conversation;
    }
}
