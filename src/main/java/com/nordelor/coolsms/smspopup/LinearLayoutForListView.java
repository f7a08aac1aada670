/*
 * Lays out every row of an adapter as a direct child, so a list can sit inside a scroll view
 * without row recycling. setAdapter moves the data observer from the old adapter to the new one
 * and rebuilds; each later change or invalidation rebuilds all children from scratch.
 */
package com.nordelor.coolsms.smspopup;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

/**
 * A LinearLayout that shows every row of an adapter as a child, for lists inside a scroll view.
 * It rebuilds its children when the adapter's data change.
 */
public class LinearLayoutForListView extends LinearLayout {

    private BaseAdapter adapter;
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            bindViews();
        }

        @Override
        public void onInvalidated() {
            bindViews();
        }
    };

    public LinearLayoutForListView(Context context) {
        super(context);
    }

    public void setAdapter(BaseAdapter adapter) {
        // The old adapter has to drop the shared observer, or its changes would go on rebuilding
        // this layout.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        bindViews();
    }

    public BaseAdapter getAdapter() {
        return adapter;
    }

    private void bindViews() {
        removeAllViews();
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            // The adapter gets no view to reuse, since all children were just removed.
            View v = adapter.getView(i, null, this);
            if (v != null) {
                addView(v);
            }
        }
    }
}
