package com.zalrebex.project.core.model.contact;

import android.content.ContentUris;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract;

import com.zalrebex.project.MainApplication;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A phone contact as the app keeps it: its id in the phone's contacts (identifire), its names, its numbers and
 * e-mail addresses, and the number whose app profile pictures it (ppUriSuffix).
 */
public class Contact implements Parcelable {
    private String identifire;
    private String name = "";
    private String firstName = "";
    private String lastName = "";
    private String ppUriSuffix;
    private final List<ContactNumber> contactNumbers = new ArrayList<>();

    public Contact() {
    }

    public String getIdentifire() {
        return identifire;
    }

    public void setIdentifire(String identifire) {
        this.identifire = identifire;
    }

    /** The name the phone book shows, "" when the contact has none. */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name == null ? "" : name;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName == null ? "" : firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName == null ? "" : lastName;
    }

    /** The shown name alone, never replaced by one of the numbers: "" when the contact has no name. */
    public String getDisplayNameWithoutNumber() {
        return name.trim();
    }

    public String getPpUriSuffix() {
        return ppUriSuffix;
    }

    public void setPpUriSuffix(String ppUriSuffix) {
        this.ppUriSuffix = ppUriSuffix;
    }

    public List<ContactNumber> getContactNumbers() {
        return contactNumbers;
    }

    /** Adds [contactNumber] to this contact and makes this contact its owner. */
    public void addContactNumber(ContactNumber contactNumber) {
        contactNumber.setFirstContact(this);
        contactNumbers.add(contactNumber);
    }

    /** The contact's photo in the phone's contacts, scaled to [size] px wide; null when it has none. */
    public Bitmap getAvatar(int size) {
        if (identifire == null) {
            return null;
        }
        try (InputStream stream = ContactsContract.Contacts.openContactPhotoInputStream(
                MainApplication.Companion.getMainContext().getContentResolver(),
                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(identifire)), true)) {
            if (stream == null) {
                return null;
            }
            Bitmap photo = BitmapFactory.decodeStream(stream);
            if (photo == null || size <= 0 || photo.getWidth() == size) {
                return photo;
            }
            return Bitmap.createScaledBitmap(photo, size, Math.max(1, photo.getHeight() * size / photo.getWidth()), true);
        } catch (Exception e) {
            return null;
        }
    }

    private boolean favorite;

    /** Whether the user made this contact a favourite (ContactList.updateFavorite). */
    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    private boolean premium;

    /** Whether the contact's user has premium. */
    public boolean isPremium() {
        return premium;
    }

    public void setPremium(boolean premium) {
        this.premium = premium;
    }

    /** The name to show for the contact: its name, else its first number. */
    public String getContactName() {
        String shown = getDisplayNameWithoutNumber();
        if (shown.isEmpty() && !contactNumbers.isEmpty() && contactNumbers.get(0).getNumber() != null) {
            return contactNumbers.get(0).getNumber();
        }
        return shown;
    }

    /** The name to show for the contact, as [getContactName]. */
    public String getDisplayName() {
        return getContactName();
    }

    /** The contact's first number or e-mail entry; null when it has none. */
    public ContactNumber getFirstContactNumber() {
        return contactNumbers.isEmpty() ? null : contactNumbers.get(0);
    }

    /** Makes [numbers] the contact's numbers, in their order, with this contact as their owner. */
    public void addContactNumbers(List<ContactNumber> numbers) {
        List<ContactNumber> kept = new ArrayList<>(numbers);
        contactNumbers.clear();
        for (ContactNumber number : kept) {
            addContactNumber(number);
        }
    }

    /** Whether one of the contact's numbers is an app user's. */
    public boolean isInternal() {
        for (ContactNumber number : contactNumbers) {
            if (number.getZangi() == 1) {
                return true;
            }
        }
        return false;
    }

    private Long id;
    private String displayNumber;
    private boolean synced;
    private android.net.Uri avatarUri;

    /** The row id of the phone contact; null for one the app keeps itself. */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDisplayNumber() {
        return displayNumber;
    }

    public void setDisplayNumber(String displayNumber) {
        this.displayNumber = displayNumber;
    }

    /** Whether the contact was sent to the server since it last changed. */
    public boolean getSynced() {
        return synced;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }

    /** The phone book's picture of the contact; null when none. */
    public android.net.Uri getAvatarUri() {
        return avatarUri;
    }

    public void setAvatarUri(android.net.Uri avatarUri) {
        this.avatarUri = avatarUri;
    }

    /** The contact's picture in its usual size. */
    public Bitmap getAvatar() {
        return getAvatar(0);
    }

    /** The numbers of the contact that are app users'. */
    public List<ContactNumber> getOnlyZangiNumbersList() {
        List<ContactNumber> list = new ArrayList<>();
        for (ContactNumber number : contactNumbers) {
            if (number.getZangi() == 1) list.add(number);
        }
        return list;
    }

    /** The in-app ID numbers entered for the contact. */
    public List<ContactNumber> getIdNumbers() {
        List<ContactNumber> list = new ArrayList<>();
        for (ContactNumber number : contactNumbers) {
            if (number.isIdNumber()) list.add(number);
        }
        return list;
    }

    /** Whether one of the contact's numbers is not a favourite. */
    public boolean isAnyNotFavoriteNumber() {
        for (ContactNumber number : contactNumbers) {
            if (!number.getFavorite()) return true;
        }
        return false;
    }

    public void addContactNumberObject(ContactNumber number) {
        addContactNumber(number);
    }

    public void removeContactNumberObject(ContactNumber number) {
        contactNumbers.remove(number);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** A contact travels as its id, names and numbers (number, full number, e-mail, whether an app user's). */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(identifire);
        out.writeString(name);
        out.writeString(firstName);
        out.writeString(lastName);
        out.writeInt(contactNumbers.size());
        for (ContactNumber number : contactNumbers) {
            out.writeString(number.getNumber());
            out.writeString(number.getFullNumber());
            out.writeString(number.getEmail());
            out.writeInt(number.getZangi());
        }
    }

    public static final Creator<Contact> CREATOR = new Creator<Contact>() {
        @Override
        public Contact createFromParcel(Parcel in) {
            Contact contact = new Contact();
            contact.identifire = in.readString();
            contact.setName(in.readString());
            contact.setFirstName(in.readString());
            contact.setLastName(in.readString());
            for (int i = in.readInt(); i > 0; i--) {
                ContactNumber number = new ContactNumber();
                number.setNumber(in.readString());
                number.setFullNumber(in.readString());
                number.setEmail(in.readString());
                number.setZangi(in.readInt());
                contact.addContactNumber(number);
            }
            return contact;
        }

        @Override
        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };
}
