package com.zalrebex.project.core.model.registr;

/**
 * The identity a user registered with: user id, e-mail, password and whether the app generated
 * the password (1) or the user chose it (0).
 */
public class RegistrationInfo {
    private String userId;
    private String mUserEmail;
    private String password;
    private int isGeneratedPassword;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getmUserEmail() {
        return mUserEmail;
    }

    public void setmUserEmail(String userEmail) {
        mUserEmail = userEmail;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getIsGeneratedPassword() {
        return isGeneratedPassword;
    }

    public void setIsGeneratedPassword(int isGeneratedPassword) {
        this.isGeneratedPassword = isGeneratedPassword;
    }
}
