package com.zalrebex.project.core.model.http;

/**
 * The server's registration status of a number or e-mail: whether a registered user has it, whether that user
 * chose a password, and the region (ISO country code) the server places the request in.
 */
public class UserRegistrationStatus {
    private Boolean userExist;
    private Boolean passwordExist;
    private String regionCode;

    public Boolean getUserExist() {
        return userExist;
    }

    public Boolean getPasswordExist() {
        return passwordExist;
    }

    public String getRegionCode() {
        return regionCode;
    }
}
