package com.zalrebex.project.core.model.country;

import java.io.Serializable;

/** A country: its ISO region code, its name and its dial code. */
public class Country implements Serializable {
    private final String iso;
    private final String title;
    private final int code;

    public Country(String iso, String title, int code) {
        this.iso = iso;
        this.title = title;
        this.code = code;
    }

    public String getIso() {
        return iso;
    }

    public String getTitle() {
        return title;
    }

    public int getCode() {
        return code;
    }
}
