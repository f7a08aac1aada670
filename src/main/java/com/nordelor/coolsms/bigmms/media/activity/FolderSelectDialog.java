/*
 * Shows a popup list of image folders so the user can switch which group of images the picker
 * shows. Every call to show rebuilds the list from SelectionManager. When there are any images at
 * all, a synthetic group keyed by ALL_CATEGORY_KEY comes first, followed by the real folders. A
 * tap marks that group's path as selected, closes the popup, and then reports the path to the
 * listener.
 */
package com.nordelor.coolsms.bigmms.media.activity;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.bigmms.media.dataentry.FileGroup;
import com.nordelor.coolsms.bigmms.media.selection.SelectionManager;

import java.util.ArrayList;

/**
 * A popup list of the image folders, headed by "all images". Choosing one tells the listener its
 * category key (the folder path, or "recent_category_key" for all images).
 */
public class FolderSelectDialog {

    private final Activity activity;
    private final PathSelectListener listener;
    /**
     * Built once and handed to the adapter, so show refills this same list in place instead of
     * replacing it.
     */
    private final ArrayList groups = new ArrayList();
    private final CategoryAdapter adapter;
    private final PopupWindow popup;

    public FolderSelectDialog(Activity activity, PathSelectListener listener) {
        this.activity = activity;
        this.listener = listener;
        adapter = new CategoryAdapter(activity, groups);
        ListView listView = new ListView(activity);
        listView.setAdapter(adapter);
        listView.setBackgroundColor(0xffffffff);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions follow the list as of the last show, so position 0 is the all-images
                // group only when images existed at that time.
                FileGroup group = (FileGroup) groups.get(position);
                adapter.setSelectedPath(group.filePath);
                popup.dismiss();
                // Called after dismiss, so the listener sees the popup already closed.
                FolderSelectDialog.this.listener.onPathSelected(group.filePath);
            }
        });
        // The popup is as wide as the screen and half as tall, and it is focusable so it takes
        // touches and the back key.
        popup = new PopupWindow(listView, ViewGroup.LayoutParams.MATCH_PARENT,
                activity.getResources().getDisplayMetrics().heightPixels / 2, true);
        // A transparent background, together with outside touches, lets a tap outside the popup
        // close it.
        popup.setBackgroundDrawable(new ColorDrawable(0));
        popup.setOutsideTouchable(true);
    }

    /** Shows the list x pixels from the left, y pixels above the bottom of the window. */
    public void show(int x, int y) {
        groups.clear();
        ArrayList all = SelectionManager.getInstance().getItemsByCategory(SelectionManager.ALL_CATEGORY_KEY);
        // With no images, the all group is left out and only the folders are listed, which may be
        // none at all.
        if (all != null && all.size() > 0) {
            FileGroup allGroup = new FileGroup(activity.getString(R.string.bigmms_all_images),
                    SelectionManager.ALL_CATEGORY_KEY);
            allGroup.files.addAll(all);
            groups.add(allGroup);
        }
        groups.addAll(SelectionManager.getInstance().getFolders());
        adapter.notifyDataSetChanged();
        popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.LEFT | Gravity.BOTTOM, x, y);
    }
}
