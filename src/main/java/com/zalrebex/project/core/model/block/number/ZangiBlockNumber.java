package com.zalrebex.project.core.model.block.number;

/** A number the user has blocked, as the block list keeps it, with a spare text field. */
public class ZangiBlockNumber {
    private String blockedNumber;
    private String blockedExField;

    public ZangiBlockNumber() {
    }

    public String getBlockedNumber() {
        return blockedNumber;
    }

    public void setBlockedNumber(String blockedNumber) {
        this.blockedNumber = blockedNumber;
    }

    public String getBlockedExField() {
        return blockedExField;
    }

    public void setBlockedExField(String blockedExField) {
        this.blockedExField = blockedExField;
    }
}
