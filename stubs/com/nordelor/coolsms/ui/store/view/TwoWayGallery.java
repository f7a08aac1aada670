// Stand-in: replaces the two-way gallery library with the platform's horizontal Gallery.
package com.nordelor.coolsms.ui.store.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;

/**
 * A horizontal gallery that centres the selected item (the platform Gallery does the work).
 */
public class TwoWayGallery extends Gallery implements TwoWayAdapterView {

    public TwoWayGallery(Context context) {
        super(context);
    }

    public TwoWayGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TwoWayGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnItemSelectedListener(final TwoWayAdapterView.OnItemSelectedListener listener) {
        if (listener == null) {
            super.setOnItemSelectedListener(null);
            return;
        }
        super.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                listener.onItemSelected(TwoWayGallery.this, view, position, id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                listener.onNothingSelected(TwoWayGallery.this);
            }
        });
    }
}
