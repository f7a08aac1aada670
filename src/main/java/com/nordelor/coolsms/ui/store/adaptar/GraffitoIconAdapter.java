/*
 * Feeds doodle icons to a list or grid. Each row inflates a layout and shows the model's
 * thumbnail, sized to the small sticker dimension in both width and height. The layout is the
 * graffito icon item by default and can be replaced through setLayoutResId.
 */
package com.nordelor.coolsms.ui.store.adaptar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.ui.graffito.icon.DoodleIconModel;

import java.util.List;

public class GraffitoIconAdapter extends BaseAdapter {
    protected List items;
    LayoutInflater inflater;
    Context context;
    private int layoutResId;

    public GraffitoIconAdapter(Context context, List items) {
        this.context = context;
        this.items = items;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutResId = R.layout.graffito_icon_item;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the view shows no rows instead of failing.
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns null for a null list or an index outside 0 to size-1, rather than throwing.
        return items != null && position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated without a parent, so the item layout's root params are not applied;
            // recycled views are reused as they are.
            convertView = inflater.inflate(layoutResId, null);
        }

        // Unlike getItem, this reads the list directly, so the list must be non-null and hold
        // DoodleIconModel entries.
        DoodleIconModel iconModel = (DoodleIconModel) items.get(position);

        ImageView imageView = (ImageView) convertView.findViewById(R.id.image_view);
        imageView.setImageDrawable(iconModel.getThumbnailDrawable(
                context.getResources().getDimensionPixelSize(R.dimen.sticker_small_size),
                context.getResources().getDimensionPixelSize(R.dimen.sticker_small_size)));

        return convertView;
    }

    /**
     * Affects only rows inflated after the call; recycled views keep the layout they were created
     * with.
     */
    public void setLayoutResId(int layoutResId) {
        this.layoutResId = layoutResId;
    }
}
