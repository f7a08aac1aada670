/*
 * Feeds the image picker's grid. Cells are reused through a holder that caches the child views of
 * each cell. For every position, getView first puts the cell back into a neutral state: no image,
 * no click listeners, and the overlay icons hidden. It then hands the cell to the picker's
 * onBindItem, which turns on whatever the item needs. Because of this order, the picker only has
 * to set state, never undo what an earlier position left behind.
 */
package com.nordelor.coolsms.bigmms.media.activity;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.bigmms.media.dataentry.FileInfo;
import com.nordelor.coolsms.bigmms.media.picker.AbstractMediaPicker;

import java.util.ArrayList;

/**
 * The picker's grid. Each cell is reset to its plain state (a placeholder entry without a file
 * shows the camera tile) and then handed to the picker to bind.
 */
public class MediaBigImageAdapter extends BaseAdapter {

    private final ArrayList items;
    private final LayoutInflater inflater;
    private final AbstractMediaPicker picker;

    public MediaBigImageAdapter(ArrayList items, Activity activity, AbstractMediaPicker picker) {
        this.items = items;
        this.inflater = LayoutInflater.from(activity);
        this.picker = picker;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the grid shows nothing instead of failing.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GridItemHolder holder;
        // A new cell is inflated only when there is no recycled view; its looked-up child views
        // are kept in the tag so that reuse skips findViewById.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.big_mms_grid_item, parent, false);
            holder = new GridItemHolder();
            holder.thumbnail = (ImageView) convertView.findViewById(R.id.big_mms_thumbnail);
            holder.coverView = convertView.findViewById(R.id.big_mms_cover);
            holder.clickArea = convertView.findViewById(R.id.big_mms_click_area);
            holder.checkBox = convertView.findViewById(R.id.big_mms_checkbox);
            holder.selectArea = convertView.findViewById(R.id.big_mms_select_area);
            holder.selectIcon = convertView.findViewById(R.id.big_mms_select_icon);
            holder.badge = convertView.findViewById(R.id.big_mms_badge);
            holder.videoIcon = convertView.findViewById(R.id.big_mms_video_icon);
            convertView.setTag(holder);
        } else {
            holder = (GridItemHolder) convertView.getTag();
        }
        FileInfo info = (FileInfo) items.get(position);
        // A recycled cell still carries the tag, bitmap, listeners and visible icons from the
        // position it showed before; clearing them here keeps that state from leaking into this
        // item.
        holder.thumbnail.setTag(null);
        holder.thumbnail.setImageBitmap(null);
        holder.thumbnail.setOnClickListener(null);
        holder.thumbnail.setClickable(false);
        holder.clickArea.setOnClickListener(null);
        holder.clickArea.setClickable(false);
        holder.selectArea.setOnClickListener(null);
        holder.selectArea.setClickable(false);
        holder.checkBox.setVisibility(View.GONE);
        holder.selectIcon.setVisibility(View.GONE);
        holder.badge.setVisibility(View.GONE);
        holder.videoIcon.setVisibility(View.GONE);
        // An entry with no file path is the camera tile. A null entry, like a real file, gets no
        // cover background, so the resource from a reused cell is removed.
        if (info != null && info.fullFilePath == null) {
            holder.coverView.setBackgroundResource(R.drawable.big_mms_camera);
        } else {
            holder.coverView.setBackgroundResource(0);
        }
        // Runs last, so anything the picker sets overrides the reset above.
        picker.onBindItem(position, holder, info, convertView);
        return convertView;
    }

    /**
     * Public so the picker can reach the cached child views when it binds a cell.
     */
    public static class GridItemHolder {
        public ImageView thumbnail;
        public View coverView;
        public View clickArea;
        public View checkBox;
        public View selectArea;
        public View selectIcon;
        public View badge;
        public View videoIcon;
    }
}
