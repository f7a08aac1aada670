/*
 * Carries one message box's settings in public fields and turns them into display text. getLabel
 * uses the custom label, or when that is empty, a localized name found through getLabelResId.
 * toString adds the unsettled and total counts.
 */
package com.nordelor.coolsms.tag;

import android.content.res.Resources;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.modules.lang.manager.LangManager;

public class TagInfo {
    public boolean selected = false;
    public String label = "";
    public int boxId = -1;
    public int type = -1;
    public boolean locked = false;
    public byte[] password = null;
    public int count = 0;
    public int unsettledCount = 0;
    public boolean visible = true;
    public boolean editable = true;
    public boolean encrypted = false;
    public String backupFile = null;
    public long backupTime = -1;
    public int backupCount = -1;
    public long createTime = 0;

    public String getLabel() {
        String l;
        // An empty label is replaced only for types 8, -2 and 7. Any other type returns the empty
        // or null label unchanged.
        if (label == null || label.length() == 0) {
            int resId = getLabelResId(type);
            if (resId >= 0) {
                LangManager lm = LangManager.getInstance(MmsApp.getApplication());
                // LangManager resources are tried first, and the application's own resources are
                // used when none are available.
                Resources r = lm != null ? lm.getResources() : null;
                if (r == null) {
                    r = MmsApp.getApplication().getResources();
                }
                l = r.getString(resId);
            } else {
                l = label;
            }
        } else {
            l = label;
        }
        return l;
    }

    public final static int getLabelResId(int type) {

        int resId = -1;
        switch (type) {
        case 8:
            resId = R.string.private_box;
            break;
        case -2:
            resId = R.string.filter_box;
            break;
        case 7:
            resId = R.string.mms;
            break;
        }
        return resId;
    }

    @Override
    public String toString() {
        String l = getLabel();
        StringBuilder name = new StringBuilder(l != null ? l : "");
        // Counts are left out for type 8, for a negative count, for a null label, and for a label
        // equal to the filter-box string. Example: unsettledCount 2 and count 5 give "Label
        // (2/5)", while unsettledCount -1 gives "Label (5)".
        if (type != 8 && count >= 0 && label != null && !label.equals(MmsApp.getApplication().getString(R.string.filter_box))) {
            name.append(" (");

            if (unsettledCount >= 0) {
                name.append(unsettledCount);
                name.append("/");
            }
            name.append(count).append(")");

        }
        return name.toString();
    }
}
