package com.zalrebex.project.core.model.contact;

/**
 * One phone number or e-mail address of a phone contact: the number as written in the phone book, its E.164 form
 * without the plus (fullNumber), or the e-mail address; with its label and the contact it belongs to.
 */
public class ContactNumber {
    private String number;
    private String fullNumber;
    private String email;
    private String label;
    private Contact firstContact;

    public ContactNumber() {
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getFullNumber() {
        return fullNumber;
    }

    public void setFullNumber(String fullNumber) {
        this.fullNumber = fullNumber;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Contact getFirstContact() {
        return firstContact;
    }

    public void setFirstContact(Contact firstContact) {
        this.firstContact = firstContact;
    }

    private int zangi;

    /** 1 when the number is an app user's, else 0. */
    public int getZangi() {
        return zangi;
    }

    public void setZangi(int zangi) {
        this.zangi = zangi;
    }

    public int getIsZangi() {
        return zangi;
    }

    /** The contacts that hold this number. */
    public java.util.List<Contact> getContacts() {
        return firstContact == null ? java.util.Collections.<Contact>emptyList() : java.util.Collections.singletonList(firstContact);
    }
}
