/*
 * Adapts ListItem rows (main text, second text, an image, a right image and an id) to a
 * BindableListAdapter by resolving named fields to values. The base class hands each item and
 * field name to getFieldValue, which casts the item and maps the four known field names to its
 * getters.
 */
package com.nordelor.coolsms.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ListView;

import java.util.List;

public class ListItemAdapter extends BindableListAdapter {

    /**
     * Plain holder for one row; id starts at -1 and is package-private, so only code in this
     * package can change it.
     */
    public static class ListItem {
        private CharSequence mainText;
        private CharSequence secondText;
        private Drawable image;
        private Drawable rightImage;
        int id;

        public ListItem(CharSequence mainText, CharSequence secondText, Drawable image) {
            this.mainText = mainText;
            this.secondText = secondText;
            this.image = image;
            this.id = -1;
        }

        public CharSequence getMainText() {
            return this.mainText;
        }

        public CharSequence getSecondText() {
            return this.secondText;
        }

        public Drawable getImage() {
            return this.image;
        }

        public Drawable getRightImage() {
            return this.rightImage;
        }

        public int getId() {
            return this.id;
        }
    }

    /**
     * Base-class hook: the cast makes Java pick the ListItem overload below, so a non-ListItem
     * item throws ClassCastException here.
     */
    @Override
    protected Object getFieldValue(Object i_item, String i_field_name) {
        return getFieldValue((ListItem) i_item, i_field_name);
    }

    public ListItemAdapter(Context i_context, ListView i_view, List i_items, int i_layoutId, String[] i_fields_name, int[] i_fields_ids) {
        super(i_context, i_view, i_items, i_layoutId, i_fields_name, i_fields_ids);
    }

    /**
     * Unknown field names give null, e.g. "title" returns null.
     */
    protected Object getFieldValue(ListItem i_item, String i_field_name) {
        if (i_field_name.compareTo("main") == 0) {
            return i_item.getMainText();
        }
        if (i_field_name.compareTo("second") == 0) {
            return i_item.getSecondText();
        }
        if (i_field_name.compareTo("image") == 0) {
            return i_item.getImage();
        }
        if (i_field_name.compareTo("right_image") == 0) {
            return i_item.getRightImage();
        }
        return null;
    }

    @Override
    public long getItemId(int i_position) {
        // Returns -1 when there is no item list; otherwise the row's stored id, which is -1 unless
        // it was set.
        return items != null ? ((ListItem) items.get(i_position)).getId() : -1L;
    }
}
