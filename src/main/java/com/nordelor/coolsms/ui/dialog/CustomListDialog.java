/*
 * Builds a list picker on CustomAlertDialog by inflating a layout whose root is a ListView into
 * the custom slot. Items are wired either through setOnItemClickListener, which forwards the raw
 * ListView event, or through setAdapter, which closes the dialog and reports the position as the
 * DialogInterface "which" value. The ListView holds a single item-click listener, so whichever of
 * the two is called last wins.
 */
package com.nordelor.coolsms.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class CustomListDialog extends CustomAlertDialog {
    private ListView listView = null;
    private ListAdapter adapter = null;
    private DialogInterface.OnClickListener clickListener;
    private boolean dismissOnItemClick = false;

    /**
     * The layout's root must be a ListView, because the custom view is cast to one right away.
     */
    public CustomListDialog(Context context, int layoutId) {
        super(context);

        setCustomView(layoutId);
        this.listView = (ListView) getCustomView();
    }

    public CustomListDialog(Context context, int layoutId, ListAdapter adapter) {
        super(context);

        setCustomView(layoutId);
        this.listView = (ListView) getCustomView();
        this.adapter = adapter;

        if (listView != null) {
            listView.setAdapter(adapter);
        }
    }

    private AdapterView.OnItemClickListener itemClickListener = null;
    private AdapterView.OnItemLongClickListener itemLongClickListener = null;
    private AdapterView.OnItemSelectedListener itemSelectedListener = null;

    public void setItemChecked(int position, boolean isChecked) {
        if (listView != null) {
            // Scrolls to the position and then marks it; the checked state shows only if the
            // ListView has a choice mode set.
            listView.setSelection(position);
            listView.setItemChecked(position, isChecked);
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {

        itemClickListener = listener;

        // Passing null leaves any listener already on the ListView in place. Clicks routed here
        // leave the dialog open, because dismissOnItemClick stays false.
        if (itemClickListener != null) {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    itemClickListener.onItemClick(parent, view, position, id);
                    if (dismissOnItemClick) {
                        dismiss();
                    }
                }
            });
        }
    }

    public void setAdapter(ListAdapter adapter, DialogInterface.OnClickListener clickListener) {
        this.adapter = adapter;
        this.clickListener = clickListener;

        if (listView != null) {
            listView.setAdapter(adapter);
            // Replaces any listener set by setOnItemClickListener. The dialog is closed before the
            // callback, and clickListener must be non-null.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    dismiss();
                    CustomListDialog.this.clickListener.onClick(CustomListDialog.this, position);
                }
            });
        }
    }

    public ListView getListView() {
        return listView;
    }
}
