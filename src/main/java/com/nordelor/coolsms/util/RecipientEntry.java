package com.nordelor.coolsms.util;

/**
 * A recipient as the recipients editor shows it: a name (may be empty) and an address.
 */
public class RecipientEntry {

    private final String name;
    private final String address;

    public RecipientEntry(String name, String address) {
        this.name = name;
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    @Override
    public String toString() {
        return name == null || name.length() == 0 ? address : name + " <" + address + ">";
    }
}
