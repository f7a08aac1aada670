/*
 * Supplies the drag-sort list with a floating picture of the row being dragged. onCreateFloatView
 * finds the row's on-screen child, copies its drawing cache into a bitmap and shows that bitmap in
 * one reused ImageView sized like the row. onDragFloatView does nothing, and onDestroyFloatView
 * clears the image and recycles the bitmap, so it must follow a create call that returned a view.
 */
package com.nordelor.coolsms.ui.store.draglistview;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

/**
 * <br>功能简述: 拖动时的浮动效果
 */
public class DragFloatViewFactory implements DragSortListView.FloatViewProvider {
	private ListView listView;
	private ImageView floatView;
	private Bitmap floatBitmap;

	private int backgroundColor = Color.BLACK;

	public DragFloatViewFactory(ListView listView) {
		this.listView = listView;
	}

	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	@Override
	public View onCreateFloatView(int position) {
		// Converts the adapter position to a child index: with 1 header, position 5 and first
		// visible position 3, the row is child 3; a row scrolled off screen gives null.
		View view = listView.getChildAt(listView.getHeaderViewsCount() + position - listView.getFirstVisiblePosition());

		if (view == null) {
			return null;
		}
		
		// Cleared so that the pressed highlight does not appear in the snapshot.
		view.setPressed(false);

		// Copy the drawing cache into a bitmap of our own
		view.setDrawingCacheEnabled(true);
		floatBitmap = Bitmap.createBitmap(view.getDrawingCache());
		view.setDrawingCacheEnabled(false);

		// One ImageView is kept and reused for every drag.
		if (floatView == null) {
			floatView = new ImageView(listView.getContext());
		}
		floatView.setBackgroundColor(backgroundColor);

		floatView.setPadding(0, 0, 0, 0);
		floatView.setImageBitmap(floatBitmap);
		// Sizing to the row makes the floating copy cover exactly the dragged row.
		floatView.setLayoutParams(new ViewGroup.LayoutParams(view.getWidth(), view.getHeight()));

		return floatView;
	}

	@Override
	public void onDragFloatView(View floatView, Point position, Point touch) {
		// do nothing
	}

	@Override
	public void onDestroyFloatView(View floatView) {
		((ImageView) floatView).setImageDrawable(null);

		floatBitmap.recycle();
		floatBitmap = null;
	}
}
