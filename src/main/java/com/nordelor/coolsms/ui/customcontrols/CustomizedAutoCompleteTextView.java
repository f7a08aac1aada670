/*
 * Auto-complete field that writes a chosen PhoneContactPair suggestion into its text as
 * name<number>, using the number as the name when the name is empty.
 */
package com.nordelor.coolsms.ui.customcontrols;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import com.nordelor.coolsms.ui.contacts.PhoneContactPair;

public class CustomizedAutoCompleteTextView extends AutoCompleteTextView {

    @Override
    protected CharSequence convertSelectionToString(Object selectedItem) {
        PhoneContactPair contactPair = (PhoneContactPair) selectedItem;
        if (contactPair == null) {
            return "";
        }
        String number = null;
        try {
            number = contactPair.phone.number;
        } catch (Throwable e) {
        }

        if (number == null) {
            return "";
        }

        number = number.trim();

        String name = null;
        try {
            name = contactPair.contact.getName();
        } catch (Throwable e) {
        }
        return (TextUtils.isEmpty(name) ? number : name) + "<" + number + ">";

    }

    public CustomizedAutoCompleteTextView(Context context) {
        super(context);
    }

    public CustomizedAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomizedAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
