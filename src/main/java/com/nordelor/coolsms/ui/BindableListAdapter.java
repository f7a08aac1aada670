/*
 * Binds a list of arbitrary objects to inflated row layouts. Each row's child views are looked up
 * once by id and cached against the row, and each bind asks the subclass for the value paired with
 * each view through getFieldValue. Text goes into TextViews, with plain Strings first passed
 * through SmileyHelper, and Drawables or null go into ImageViews. A view with id checkbox is kept
 * in step with the ListView's checked state in both directions, offset by the list's header count.
 */
package com.nordelor.coolsms.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.util.SmileyHelper;

import java.util.List;
import java.util.WeakHashMap;

public abstract class BindableListAdapter extends BaseAdapter {
    protected LayoutInflater inflater;
    protected List items;
    protected int layoutRes;
    /**
     * fieldNames[i] names the value shown in the view with id viewIds[i], so fieldNames must be at
     * least as long as viewIds.
     */
    protected String[] fieldNames;
    protected int[] viewIds;
    protected ListView listView = null;
    protected boolean showCheckBox = true;

    /**
     * Maps each inflated row view to its child views in viewIds order; weak keys let an entry go
     * once its row view is no longer referenced.
     */
    protected final WeakHashMap viewCache = new WeakHashMap();

    protected BindableListAdapter(Context context, ListView listView, List items,
            int layoutRes, String[] fieldNames, int[] viewIds) {
        this.items = items;
        this.layoutRes = layoutRes;
        this.fieldNames = fieldNames;
        this.viewIds = viewIds;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listView = listView;
    }

    /**
     * A String, other CharSequence, Drawable or null is bound; any other value leaves the view as
     * it was.
     */
    protected abstract Object getFieldValue(Object object, String fieldName);

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so an item's id changes when items before it are added or
        // removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        return inflateOrReuse(position, convertView, parent, layoutRes);
    }

    private View inflateOrReuse(int position, View convertView, ViewGroup parent, int res) {
        View view = convertView;
        // Only rows inflated here get a viewCache entry; a recycled convertView is expected to
        // have one already.
        if (view == null) {
            view = inflater.inflate(res, parent, false);
            // Cache the child views of a new row so binding needs no lookups.
            int[] ids = this.viewIds;
            int count = ids.length;
            View[] views = new View[count];
            for (int i = 0; i < count; i++) {
                View view2 = view.findViewById(ids[i]);
                views[i] = view2;
            }
            this.viewCache.put(view, views);
            view.setTag(0);
        }
        bindItem(position, view);
        return view;
    }

    protected void bindItem(final int position, View view) {
        Object item = this.items.get(position);
        // Returning early leaves a recycled row showing the previous item's text, image and
        // checkbox state.
        if (item == null) {
            return;
        }
        View[] views = (View[]) this.viewCache.get(view);
        String[] fieldNames = this.fieldNames;
        int count = this.viewIds.length;
        for (int i = 0; i < count; i++) {
            View v = views[i];
            if (v != null) {
                Object value = getFieldValue(item, fieldNames[i]);
                if (v instanceof TextView) {
                    if (value instanceof String) {
                        ((TextView) v).setText(SmileyHelper.getInstance().convert(
                                ((String) value), 0));
                    } else if (value instanceof CharSequence) {
                        ((TextView) v).setText((CharSequence) value);
                    }
                } else if (v instanceof ImageView) {
                    if (value instanceof Drawable || value == null) {
                        ((ImageView) v).setImageDrawable((Drawable) value);
                    }
                }
            }
        }

        CheckBox cb = (CheckBox) view.findViewById(R.id.checkbox);
        if (cb != null) {
            // The position lives in the tag, not in the listener, so the listener always acts on
            // the item currently bound to this row.
            cb.setTag(position);

            if (showCheckBox) {
                cb.setVisibility(View.VISIBLE);
                // ListView positions count header views, so item 3 under 2 headers is read at list
                // position 5.
                cb.setChecked(this.listView.isItemChecked(this.listView.getHeaderViewsCount()
                        + position));
            } else {
                cb.setVisibility(View.GONE);
            }

            // setChecked above may fire the listener from an earlier bind, but since the tag was
            // updated first it only writes this item's own state back.
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    int pos = (Integer) (buttonView.getTag());
                    BindableListAdapter.this.listView.setItemChecked(
                            BindableListAdapter.this.listView.getHeaderViewsCount() + pos,
                            isChecked);
                }
            });
        }
    }

    /**
     * Read only in bindItem, so rows already on screen change only when they are bound again.
     */
    public void setShowCheckBox(boolean show) {
        this.showCheckBox = show;
    }
}
