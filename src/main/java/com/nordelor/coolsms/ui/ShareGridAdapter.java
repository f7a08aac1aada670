/*
 * Shows ShareGridItem labels and icons in grid cells and hides the items that are marked
 * invisible. Once a GridView has been attached with setGridView and has been laid out with a
 * height, each cell gets half the grid's height as its minimum height. Cells in the second row
 * also get extra bottom padding on their label, which sizes the cells for a two-row grid.
 */
package com.nordelor.coolsms.ui;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.util.DensityUtil;

import java.util.List;

public class ShareGridAdapter extends ArrayAdapter {

	/**
	 * An immutable description of one cell. sortOrder is stored but never read by this adapter.
	 */
	public static class ShareGridItem {

		private final Integer iconRes;
		private final String label;
		private final int sortOrder;
		private final boolean visible;

		public ShareGridItem(String label, Integer iconRes, int sortOrder, boolean visible) {
			this.iconRes = iconRes;
			this.label = label;
			this.sortOrder = sortOrder;
			this.visible = visible;
		}

		public String getLabel() {
			return label;
		}

		public Integer getIconRes() {
			return iconRes;
		}

		public int getSortOrder() {
			return sortOrder;
		}

		public boolean isVisible() {
			return visible;
		}
	}

	private GridView gridView = null;
	private int itemLayout;
	protected LayoutInflater inflater;

	public ShareGridAdapter(Context context, int layout, List objects) {
		super(context, layout, objects);
		this.itemLayout = layout;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setGridView(final GridView gridView) {
		this.gridView = gridView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		if (view == null) {
			view = inflater.inflate(itemLayout, parent, false);
		}
		TextView textView = (TextView) view.findViewById(R.id.text1);
		textView.setText(((ShareGridItem) getItem(position)).getLabel());

		View imageLayout = view.findViewById(R.id.icon);
		final ImageView imageView = (ImageView) imageLayout.findViewById(R.id.image_item);
		final ImageView image_point = (ImageView) imageLayout.findViewById(R.id.image_point);
		// The point indicator is hidden on every bind, including for recycled cells.
		image_point.setVisibility(View.GONE);
		// The Integer is unboxed here, so an item with a null icon throws.
		imageView.setImageResource(((ShareGridItem) getItem(position)).getIconRes());

		if (((ShareGridItem) getItem(position)).isVisible()) {
			view.setVisibility(View.VISIBLE);
		} else {
			view.setVisibility(View.GONE);
		}

		if (gridView != null) {
			int gridHeight = gridView.getHeight();
			// The height is 0 before the grid's first layout, and then the sizing is skipped.
			if (gridHeight > 0) {
				int numColumns;
				// GridView.getNumColumns needs API 11; on older versions three columns are
				// assumed.
				if (Build.VERSION.SDK_INT >= 11) {
					numColumns = gridView.getNumColumns();
				} else {
					numColumns = 3;
				}
				// The row is 1-based; for example, with 4 columns, position 5 gives 5/4+1 = 2, the
				// second row.
				int numRows = position / numColumns + 1;

				if (numRows == 2) {
					textView.setPadding(0, 0, 0, DensityUtil.dipToPx(getContext(), 30.0F));
				} else {
					// Back to the item layout's own padding (4dp on top).
					textView.setPadding(0, DensityUtil.dipToPx(getContext(), 4.0F), 0, 0);
				}
				// For example, a grid 600 px tall gives each cell a minimum height of 300 px.
				view.setMinimumHeight(gridHeight / 2);
			}
		}

		return view;
	}

}
