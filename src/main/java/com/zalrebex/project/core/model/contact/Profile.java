package com.zalrebex.project.core.model.contact;

/**
 * A user's public profile as the server keeps it: the number it belongs to (key), first and last name, and the hash
 * of the profile picture (img, empty when there is none). state tells where the local copy stands: 0 in step with the
 * server, 1 picture not downloaded yet, 2 picture download failed, 3 picture upload running, 4 names being saved,
 * 5 picture changed on the server, 6 picture deletion running.
 */
public class Profile {
    private String key;
    private String firstName;
    private String lastName;
    private String img;
    private int state;

    public Profile() {
    }

    public Profile(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /** "first last", "" when the profile has no name. */
    public String getDisplayName() {
        return ((firstName == null ? "" : firstName.trim()) + " " + (lastName == null ? "" : lastName.trim())).trim();
    }
}
