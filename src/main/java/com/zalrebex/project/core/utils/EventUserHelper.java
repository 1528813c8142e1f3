package com.zalrebex.project.core.utils;

import com.zalrebex.project.core.model.contact.Contact;
import com.zalrebex.project.core.model.sms.ZangiMessage;
import com.zalrebex.project.core.utils.contactutils.ContactList;

/**
 * Who an event message is about: the user it names (the other person of a message, the member of a group event) and
 * the acting user (the sender), whether each is the signed-in user, and their names.
 */
public class EventUserHelper {
    private final ZangiMessage message;

    public EventUserHelper(ZangiMessage message) {
        this.message = message;
    }

    /** Whether the signed-in user sent the message. */
    public boolean isUserMe() {
        return !message.isIncoming();
    }

    /** The other person's contact name, else their number: the recipient of a sent message, the sender of one received. */
    public String getUserDisplayName() {
        return displayName(isUserMe() ? message.getTo() : message.getFrom());
    }

    /** Whether the acting user (the sender) is the signed-in user. */
    public boolean isActionUserMe() {
        String me = AppUserManager.INSTANCE.getUserNumber();
        return !message.isIncoming() || (me != null && me.equals(message.getFrom()));
    }

    /** The acting user's (the sender's) contact name, else number. */
    public String getActionDisplayName() {
        return displayName(message.getFrom());
    }

    private static String displayName(String number) {
        if (number == null) {
            number = "";
        }
        Contact contact = ContactList.INSTANCE.getContactByFullNumberOrEmail(number, null);
        String name = contact == null ? null : contact.getDisplayNameWithoutNumber();
        return name == null || name.isEmpty() ? number : name;
    }
}
