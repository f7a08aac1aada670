// Stand-in: replaces the two-way gallery library's adapter view type; here only the listener type that TwoWayGallery reports to.
package com.nordelor.coolsms.ui.store.view;

import android.view.View;

/**
 * A view that shows adapter items and tells a listener which one is selected.
 */
public interface TwoWayAdapterView {

    interface OnItemSelectedListener {
        void onItemSelected(TwoWayAdapterView parent, View view, int position, long id);

        void onNothingSelected(TwoWayAdapterView parent);
    }
}
