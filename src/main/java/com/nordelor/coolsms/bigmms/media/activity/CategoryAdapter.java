/*
 * Shows a list of file groups, each row with the group name, its file count in parentheses and a
 * thumbnail of its first file loaded through SmoothImageLoader. One row is marked as selected and
 * gets its own background. setSelectedPath moves that mark by matching a group's path, then
 * redraws the list. Rows reuse their views through a ViewHolder kept in each view's tag.
 */
package com.nordelor.coolsms.bigmms.media.activity;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.bigmms.media.dataentry.FileGroup;
import com.nordelor.coolsms.bigmms.media.dataentry.FileInfo;
import com.nordelor.coolsms.bigmms.media.smoothload.SmoothImageLoader;

import java.util.ArrayList;

public class CategoryAdapter extends BaseAdapter {

    private Activity context;

    private LayoutInflater inflater;

    /**
     * Raw list whose entries are cast to FileGroup; a null list reads as zero rows.
     */
    private ArrayList items = null;

    /**
     * Index of the highlighted row; it starts at the first row and stays put when setSelectedPath
     * finds no match.
     */
    private int selectedPosition = 0;

    public CategoryAdapter(Activity context, ArrayList list) {
        this.context = context;
        this.items = list;
        inflater = LayoutInflater.from(this.context);
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = null;
        final FileGroup group = (FileGroup) items.get(position);
        ViewHolder viewHolder = null;
        // A fresh row is inflated and its child views are looked up once; a recycled row gets its
        // holder back from the tag set below.
        if (convertView == null) {
            view = inflater.inflate(R.layout.popup_menu_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.nameView = (TextView) view.findViewById(R.id.item_name);
            viewHolder.coverView = (ImageView) view.findViewById(R.id.cover);
            viewHolder.countView = (TextView) view.findViewById(R.id.item_count);

        } else {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();
        }
        // A null entry only stores the holder, so a recycled row keeps whatever text and image it
        // showed before.
        if (group == null) {
            view.setTag(viewHolder);
        } else {
            viewHolder.nameView.setText(group.fileName);
            viewHolder.countView.setText("(" + String.valueOf(group.files.size()) + ")");
            // The cover comes from the first file, so a non-null group needs at least one file.
            SmoothImageLoader.getInstance().display(((FileInfo) group.files.get(0)).fullFilePath, viewHolder.coverView, true);
            view.setTag(viewHolder);
            if (selectedPosition == position) {
                view.setBackgroundResource(R.drawable.msgtypesel_linebg_selcolor);
            } else {
                view.setBackgroundResource(R.drawable.msgtypesel_linebg_selector);
            }

        }
        return view;
    }


    static class ViewHolder {
        TextView nameView;

        ImageView coverView;

        TextView countView;
    }

    public void setSelectedPath(String path) {
        if (path == null || items == null) {
            return;
        }
        // The linear scan stops at the first group whose path equals the given one; for example, a
        // path matching the third entry sets selectedPosition to 2.
        int size = items.size();
        for (int i = 0; i < size; i++) {
            FileGroup entry = (FileGroup) items.get(i);
            if (entry.filePath.equals(path)) {
                selectedPosition = i;
                break;
            }
        }
        notifyDataSetChanged();

    }

}
