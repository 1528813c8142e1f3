package com.zalrebex.project.core.model.recent;

import com.zalrebex.project.core.model.sms.Group;

import java.io.Serializable;

/** One call of the call history: with whom, how it went, when it started and ended. */
public class ZangiRecent implements Serializable {
    private long id;
    private String displayNumber = "";
    private String displayEmail;
    private RecentStatus status = RecentStatus.OUTGOING;
    private long date;
    private long endTime;
    private String callId;
    private boolean conferenceCall;
    private transient Group group;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getDisplayNumber() {
        return displayNumber;
    }

    public void setDisplayNumber(String displayNumber) {
        this.displayNumber = displayNumber;
    }

    public String getDisplayEmail() {
        return displayEmail;
    }

    public void setDisplayEmail(String displayEmail) {
        this.displayEmail = displayEmail;
    }

    public RecentStatus getStatus() {
        return status;
    }

    public void setStatus(RecentStatus status) {
        this.status = status;
    }

    /** When the call started, in ms. */
    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    /** When the call ended, in ms; 0 while it never ended. */
    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public String getCallId() {
        return callId;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public boolean isConferenceCall() {
        return conferenceCall;
    }

    public void setConferenceCall(boolean conferenceCall) {
        this.conferenceCall = conferenceCall;
    }

    /** The group of a conference call. */
    public Group getGroup() {
        return group;
    }

    public void setGroup(Group group) {
        this.group = group;
    }
}
