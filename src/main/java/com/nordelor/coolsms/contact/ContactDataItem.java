package com.nordelor.coolsms.contact;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A contact (or a group, or a call-log entry) with its phone numbers and the pinyin keys the
 * contact lists sort and search by. Parcelable, so vCard contacts can be handed to the card
 * screens.
 */
public class ContactDataItem implements Parcelable, Comparable<ContactDataItem> {

    /** Kinds of item: a contact, or a group shown in the contact list. */
    public static final int TYPE_CONTACT = 1;
    public static final int TYPE_GROUP = 2;

    /** One phone number; type is a ContactsContract Phone type. */
    public static class PhoneNumber {
        public String number;
        public int type;

        public PhoneNumber() {
        }

        public PhoneNumber(String number, int type) {
            this.number = number;
            this.type = type;
        }

        /** Maps a provider phone type to the app's type: known types stay, others become 0. */
        public static int getType(int providerType) {
            return providerType >= 0 && providerType <= ContactsContract.CommonDataKinds.Phone.TYPE_MMS
                    ? providerType : 0;
        }

        public String getLabel(Context context) {
            return ContactsContract.CommonDataKinds.Phone
                    .getTypeLabel(context.getResources(), type, "").toString();
        }

        /** Width in pixels of the widest phone type label followed by suffix, in view's font. */
        public static int getMaxLabelLength(Context context, String suffix, TextView view) {
            float max = 0;
            for (int t = ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
                    t <= ContactsContract.CommonDataKinds.Phone.TYPE_MMS; t++) {
                CharSequence label = ContactsContract.CommonDataKinds.Phone
                        .getTypeLabel(context.getResources(), t, "");
                max = Math.max(max, view.getPaint().measureText(label + suffix));
            }
            return (int) Math.ceil(max) + view.getPaddingLeft() + view.getPaddingRight();
        }
    }

    private long id;
    private String name;
    private int type = TYPE_CONTACT;
    private boolean callLog;
    private int messageCount;
    private String pinyin;
    private String firstLetters;
    private String searchField;
    private final List<PhoneNumber> phones = new ArrayList<PhoneNumber>();

    public ContactDataItem() {
    }

    public ContactDataItem(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The name, or the first number for an item without one. */
    public String getDisplayName(Context context) {
        if (!TextUtils.isEmpty(name)) {
            return name;
        }
        PhoneNumber first = getFirstPhone();
        return first == null ? "" : first.number;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isCallLog() {
        return callLog;
    }

    public void setCallLog(boolean callLog) {
        this.callLog = callLog;
    }

    public int getMessageCount() {
        return messageCount;
    }

    public void setMessageCount(int messageCount) {
        this.messageCount = messageCount;
    }

    public List<PhoneNumber> getPhones() {
        return phones;
    }

    public PhoneNumber getFirstPhone() {
        return phones.isEmpty() ? null : phones.get(0);
    }

    /** Number of phone numbers. */
    public int size() {
        return phones.size();
    }

    public void addPhone(PhoneNumber phone) {
        if (phone != null) {
            phones.add(phone);
        }
    }

    public void addPhone(List numbers) {
        if (numbers != null) {
            for (Object o : numbers) {
                addPhone((PhoneNumber) o);
            }
        }
    }

    public String getPinyin() {
        return pinyin != null ? pinyin : (name != null ? name : "");
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }

    public String getFirstLetters() {
        return firstLetters != null ? firstLetters : "";
    }

    public void setFirstLetters(String firstLetters) {
        this.firstLetters = firstLetters;
    }

    /** Text the contact search matches against: name, pinyin, initials and numbers. */
    public String getSearchField() {
        if (searchField == null) {
            StringBuilder sb = new StringBuilder();
            if (name != null) {
                sb.append(name.toLowerCase(Locale.getDefault())).append(' ');
            }
            sb.append(getPinyin().toLowerCase(Locale.US)).append(' ').append(getFirstLetters().toLowerCase(Locale.US));
            for (PhoneNumber p : phones) {
                if (p.number != null) {
                    sb.append(' ').append(p.number);
                }
            }
            searchField = sb.toString();
        }
        return searchField;
    }

    public void setSearchField(String searchField) {
        this.searchField = searchField;
    }

    /** Sort key: the pinyin in upper case, "#" for one that does not start with a letter. */
    public String getCanonicalPinyin() {
        String p = getPinyin().trim();
        if (p.length() == 0 || !Character.isLetter(p.charAt(0)) || p.charAt(0) > 'z') {
            return "#" + p;
        }
        return p.toUpperCase(Locale.US);
    }

    /** The contact as text to put into a message: name, then one line per number. */
    public String getCardString(Context context) {
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(name)) {
            sb.append(name);
        }
        for (PhoneNumber p : phones) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(p.getLabel(context)).append(": ").append(p.number);
        }
        return sb.toString();
    }

    public ContactDataItem deepCopy() {
        ContactDataItem copy = new ContactDataItem(id);
        copy.name = name;
        copy.type = type;
        copy.callLog = callLog;
        copy.messageCount = messageCount;
        copy.pinyin = pinyin;
        copy.firstLetters = firstLetters;
        copy.searchField = searchField;
        for (PhoneNumber p : phones) {
            copy.phones.add(new PhoneNumber(p.number, p.type));
        }
        return copy;
    }

    /** Items of one saved contact are equal; items without an id only to themselves. */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        return o instanceof ContactDataItem && id > 0 && id == ((ContactDataItem) o).id && type == ((ContactDataItem) o).type;
    }

    @Override
    public int hashCode() {
        return id > 0 ? (int) (id ^ (id >>> 32)) : System.identityHashCode(this);
    }

    @Override
    public int compareTo(ContactDataItem another) {
        String a = getCanonicalPinyin();
        String b = another == null ? "" : another.getCanonicalPinyin();
        // Names starting with a letter come first; "#" entries last.
        boolean aHash = a.startsWith("#");
        boolean bHash = b.startsWith("#");
        if (aHash != bHash) {
            return aHash ? 1 : -1;
        }
        return a.compareTo(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeInt(type);
        dest.writeInt(callLog ? 1 : 0);
        dest.writeInt(messageCount);
        dest.writeString(pinyin);
        dest.writeString(firstLetters);
        dest.writeInt(phones.size());
        for (PhoneNumber p : phones) {
            dest.writeString(p.number);
            dest.writeInt(p.type);
        }
    }

    public static final Parcelable.Creator<ContactDataItem> CREATOR = new Parcelable.Creator<ContactDataItem>() {
        @Override
        public ContactDataItem createFromParcel(Parcel in) {
            ContactDataItem item = new ContactDataItem(in.readLong());
            item.name = in.readString();
            item.type = in.readInt();
            item.callLog = in.readInt() != 0;
            item.messageCount = in.readInt();
            item.pinyin = in.readString();
            item.firstLetters = in.readString();
            int n = in.readInt();
            for (int i = 0; i < n; i++) {
                item.phones.add(new PhoneNumber(in.readString(), in.readInt()));
            }
            return item;
        }

        @Override
        public ContactDataItem[] newArray(int size) {
            return new ContactDataItem[size];
        }
    };
}
