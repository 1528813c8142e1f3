package com.zalrebex.project.core.model.contact;

import com.zalrebex.project.core.utils.contactutils.ContactList;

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

    /** The contacts this number belongs to. */
    public java.util.List<Contact> getContacts() {
        return firstContact == null ? java.util.Collections.emptyList() : java.util.Collections.singletonList(firstContact);
    }

    private Long id;
    private int zangi;
    private Profile profile;

    /** The stored row id of a number the app keeps itself; null for a phone-book entry. */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /** 1 for a user of the app; ContactNumberInternalStatus values otherwise. */
    public int getZangi() {
        return zangi;
    }

    public void setZangi(int zangi) {
        this.zangi = zangi;
    }

    public int getIsZangi() {
        return zangi;
    }

    /** The app profile of this number, null when not known. */
    public Profile getProfile() {
        return profile;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    /** Links the conversation to this number. */
    public void addConversation(com.zalrebex.project.core.model.sms.Conversation conversation) {
        conversation.setContactNumber(this);
    }

    /** The name to show for this number: its contact's name, else the number. */
    public String getDisplayName() {
        String name = firstContact == null ? "" : firstContact.getDisplayNameWithoutNumber();
        return name.isEmpty() ? (number != null ? number : fullNumber) : name;
    }

    /** Whether the user of this number has premium. */
    public boolean isPremium() {
        return firstContact != null && firstContact.isPremium();
    }

    /** The contact name of [number] (else of [email]), else the number. */
    public static String getNumberName(String number, String email) {
        ContactNumber contactNumber = ContactList.INSTANCE.getContactNumber(number, email);
        return contactNumber != null ? contactNumber.getDisplayName() : number;
    }


    private String onlineStatus;
    private com.zalrebex.project.core.UserLastActivity.LastActivity userLastActivity;
    private boolean favorite;
    private boolean idNumber;

    /** The presence text shown beside the number; null when none. */
    public String getOnlineStatus() {
        return onlineStatus;
    }

    public void setOnlineStatus(String onlineStatus) {
        this.onlineStatus = onlineStatus;
    }

    /** The last presence answer of the server for this number. */
    public com.zalrebex.project.core.UserLastActivity.LastActivity getUserLastActivity() {
        return userLastActivity;
    }

    public void setUserLastActivity(com.zalrebex.project.core.UserLastActivity.LastActivity userLastActivity) {
        this.userLastActivity = userLastActivity;
    }

    public boolean getFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    /** Whether this is an in-app ID number the user entered for the contact. */
    public boolean isIdNumber() {
        return idNumber;
    }

    public void setIdNumber(boolean idNumber) {
        this.idNumber = idNumber;
    }

    public boolean isHaveEmail() {
        return email != null && !email.isEmpty();
    }

    /** The stored chats with this number (at most one). */
    public java.util.List<com.zalrebex.project.core.model.sms.Conversation> getConversations() {
        String jid = fullNumber != null ? fullNumber : email;
        com.zalrebex.project.core.model.sms.Conversation conversation = jid == null ? null
                : com.zalrebex.project.core.services.impl.StorageService.INSTANCE.getConversationItemByChat(jid);
        return conversation == null ? java.util.Collections.emptyList() : java.util.Collections.singletonList(conversation);
    }
}
