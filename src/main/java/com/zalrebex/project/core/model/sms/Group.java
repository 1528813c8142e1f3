package com.zalrebex.project.core.model.sms;

import com.zalrebex.project.core.dataaccess.cursor.ZCursor;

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

    /** Every member of the group; empty when not loaded. */
    public List<GroupMember> getAllMembers() {
        return actualMembers == null ? new java.util.ArrayList<>() : actualMembers;
    }

    private GroupConfiguration configuration = new GroupConfiguration();
    private boolean conferenceCall;

    public GroupConfiguration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(GroupConfiguration configuration) {
        this.configuration = configuration;
    }

    /** Whether a group call of this group is going on. */
    public boolean hasConferenceCall() {
        return conferenceCall;
    }

    public void setConferenceCall(boolean conferenceCall) {
        this.conferenceCall = conferenceCall;
    }

    private long filedId;
    private String filedUid;
    private String name;
    private Conversation conversation;

    public Group() {
    }

    /** The group of a t_group row, with its members as GroupDao.update stores them. */
    public Group(ZCursor c) {
        filedId = c.getLong(c.getColumnIndex("g_group_id"));
        filedUid = c.getString(c.getColumnIndex("g_group_uid"));
        name = c.getString(c.getColumnIndex("g_group_name"));
        String members = c.getString(c.getColumnIndex("g_group_members"));
        if (members != null && !members.isEmpty()) {
            actualMembers = new java.util.ArrayList<>();
            for (String member : members.split(",")) {
                String[] parts = member.split(":");
                actualMembers.add(new GroupMember(parts[0], MemberRole.valueOf(parts[1])));
            }
        }
    }

    /** The t_group row id. */
    public long getFiledId() {
        return filedId;
    }

    public void setFiledId(long filedId) {
        this.filedId = filedId;
    }

    /** The group's id, the jid of its conversation. */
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
