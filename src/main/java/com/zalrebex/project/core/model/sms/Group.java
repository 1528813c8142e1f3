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
}
