/*
 * When a suggestion is tapped, takes the PhoneContactPair at that position and adds its trimmed
 * number as a recipient, named after the contact or after the number when there is no name. It
 * then clears the typed text and returns the editor to editing. Any exception is swallowed.
 */
package com.nordelor.coolsms.ui.composemessage.recipient2;

import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.nordelor.coolsms.ui.RecipientFilterAdapter;
import com.nordelor.coolsms.ui.contacts.PhoneContactPair;
import com.nordelor.coolsms.ui.widget.RecipientsEditor;

public class RecipientSuggestionListener implements AdapterView.OnItemClickListener {

    private RecipientsEditor editor;

    private RecipientFilterAdapter adapter;

    public RecipientSuggestionListener(RecipientsEditor editor, RecipientFilterAdapter adapter) {
        this.editor = editor;
        this.adapter = adapter;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        try {
            PhoneContactPair pair = (PhoneContactPair) adapter.getItem(position);
            // A null item adds nothing.
            if(pair == null){
                return;
            }
            String number = null;
            // Number and name are read in separate try blocks, so a failure on either becomes
            // null. A missing number aborts; a missing or empty name falls back to the number.
            try{
                number = pair.phone.number;
            } catch (Throwable t){}
            if (number == null) {
                return;
            }
            // " 5551234 " becomes "5551234".
            number = number.trim();//去除号码首尾的空格
            String name = null;
            try{
                name = pair.contact.getName();
            } catch (Throwable t){}
            if (TextUtils.isEmpty(name)) {
                name = number;
            }
            editor.add(name,number,true);
            editor.clearText();
            editor.edit();
        } catch (Throwable t){}
    }

}
