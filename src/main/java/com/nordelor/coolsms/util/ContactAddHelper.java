/*
 * Offers the user a choice between creating a new contact and adding a phone number to an existing
 * one, then launches the matching contacts intent. showAddContactDialog builds a two-row list
 * dialog and routes the chosen row to openNewContact or addToExistingContact. Those take their
 * intents from ConversationListEngine and give up quietly when no activity can handle them.
 * Separately, a static list of ChangeListener objects is kept; it is created on the first add and
 * dropped again once emptied.
 */
package com.nordelor.coolsms.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.ui.dialog.CustomListDialog;
import com.nordelor.coolsms.ui.mainscreen.ConversationListEngine;

import java.util.ArrayList;

public class ContactAddHelper {
    /**
     * Null until the first addListener call and set back to null when the last listener is
     * removed, so any reader must check for null first.
     */
    public static ArrayList listeners;
    public interface ChangeListener{

    }

    private static void openNewContact(Context context, String number){
        // At API level 5 or higher the insert-contact intent is used; older platforms get the
        // raw-contact variant instead.
        if(Build.VERSION.SDK_INT >= 5){
            try{
                // startActivity throws ActivityNotFoundException when nothing handles the intent;
                // the catch ends the call without any message to the user.
                Intent intent = ConversationListEngine.createInsertContactIntent(number);
                context.startActivity(intent);
            }catch (ActivityNotFoundException e){
                return;
            }
        }else{
            try{
                Intent intent = ConversationListEngine.createInsertRawContactIntent(number);
                context.startActivity(intent);
            }catch (ActivityNotFoundException e){
                return;
            }
        }
    }

    private static void addToExistingContact(Context context, String number){
        // Below API level 5 there is no fallback branch, so choosing this option does nothing on
        // those platforms.
        if(Build.VERSION.SDK_INT >= 5){
            try{
                Intent intent = ConversationListEngine.createInsertOrEditContactIntent(number);
                context.startActivity(intent);
            }catch (ActivityNotFoundException e){
                return;
            }
        }
    }

    public static void showAddContactDialog(Context context,final String address){
        final String btnItems[] = {context.getString(R.string.contact_new), context.getString(R.string.contact_add_to_existing)};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.slide_audiosellist_textitem, btnItems);
        final CustomListDialog dialog = new CustomListDialog(context, R.layout.slide_audiosel_listview, adapter);
        dialog.setTitle(context.getString(R.string.add_contact_title));

        dialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View v, int position, long id) {
                // Positions follow btnItems order: 0 is new contact and 1 is add to existing. Any
                // other position falls through and only dismisses the dialog.
                switch (position) {
                    case 0:
                        openNewContact(context,address);
                        break;
                    case 1:
                        addToExistingContact(context,address);
                        break;
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * A null listener is ignored. The same listener added twice is stored twice, since an
     * ArrayList allows duplicates.
     */
    public static void addListener(ChangeListener listener){
        if(listener != null){
            if(listeners == null){
                listeners = new ArrayList();
            }
            listeners.add(listener);
        }
    }

    public static void removeListener(ChangeListener listener){
        if(listener != null && listeners != null){
            // Removes only the first matching occurrence; when that leaves the list empty, the
            // list reference is cleared.
            listeners.remove(listener);
            if(listeners.size() == 0){
                listeners = null;
            }
        }
    }

}
