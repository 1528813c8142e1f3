package com.zalrebex.project.core.model.mute;

import com.zalrebex.project.core.dataaccess.cursor.ZCursor;

/** A muted chat, a mute_items row: its id (strid) and until when it is muted, in ms. */
public class Mute {

    /** How long a chat is muted for, as the mute list offers it; kept as its ordinal. */
    public enum MuteType {
        ONE_HOUR, EIGHT_HOURS, TWO_DAYS, FOREVER;

        public static MuteType fromOrdinal(int ordinal) {
            return ordinal >= 0 && ordinal < values().length ? values()[ordinal] : FOREVER;
        }
    }

    private String strId;
    private long until;

    public Mute() {
    }

    public Mute(ZCursor c) {
        strId = c.getString(c.getColumnIndex("mute_item_strid"));
        until = c.getLong(c.getColumnIndex("mute_item_until"));
    }

    public String getStrId() {
        return strId;
    }

    public long getUntil() {
        return until;
    }
}
