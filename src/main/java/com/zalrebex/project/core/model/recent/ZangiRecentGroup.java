package com.zalrebex.project.core.model.recent;

import com.zalrebex.project.core.model.sms.Group;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The calls with one number or address grouped as one row of the call history: who the calls were with. */
public class ZangiRecentGroup implements Serializable {
    private String displayNumber = "";
    private String displayEmail;
    private final List<ZangiRecent> zangiRecentList = new ArrayList<>();
    private boolean selected;
    private boolean joinConferenceCall;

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

    /** The calls of the row, the latest first. */
    public List<ZangiRecent> getZangiRecentList() {
        return zangiRecentList;
    }

    private ZangiRecent latest() {
        return zangiRecentList.isEmpty() ? null : zangiRecentList.get(0);
    }

    /** How the latest call went. */
    public RecentStatus getStatus() {
        ZangiRecent recent = latest();
        return recent == null ? RecentStatus.OUTGOING : recent.getStatus();
    }

    /** The number of calls in the row. */
    public int getCount() {
        return zangiRecentList.size();
    }

    public String getCallId() {
        ZangiRecent recent = latest();
        return recent == null ? null : recent.getCallId();
    }

    public Group getGroup() {
        ZangiRecent recent = latest();
        return recent == null ? null : recent.getGroup();
    }

    /** When the latest call started, in ms (for a row without calls, the time it was made). */
    public long getDate() {
        ZangiRecent recent = latest();
        return recent == null ? date : recent.getDate();
    }

    private long date;

    public void setDate(long date) {
        this.date = date;
    }

    /** Makes [list] the calls of the row. */
    public void setZangiRecentList(List<ZangiRecent> list) {
        List<ZangiRecent> calls = new ArrayList<>(list);
        zangiRecentList.clear();
        zangiRecentList.addAll(calls);
    }

    public String getDateString() {
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(getDate()));
    }

    /** Whether the conference call of the row can still be joined. */
    public boolean isJoinConferenceCall() {
        return joinConferenceCall;
    }

    public void setJoinConferenceCall(boolean joinConferenceCall) {
        this.joinConferenceCall = joinConferenceCall;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /** The name to show for the row: the contact's name of the number, else the number. */
    public String getDisplayName() {
        String name = com.zalrebex.project.core.model.contact.ContactNumber.getNumberName(displayNumber, displayEmail);
        return name != null ? name : "";
    }

    /** The E.164 number of the calls, or the conference's id for a conference call. */
    public String getE164NumberOrConferenceId() {
        Group group = getGroup();
        if (isConferenceCall() && group != null) return group.getFiledUid();
        return displayNumber;
    }

    /** Whether the latest call was a conference call. */
    public boolean isConferenceCall() {
        ZangiRecent recent = latest();
        return recent != null && recent.isConferenceCall();
    }
}
