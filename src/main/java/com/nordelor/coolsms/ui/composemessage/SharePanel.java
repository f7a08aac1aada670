/*
 * Builds a grid of attachment actions for the compose screen and adds it to a ViewGroup supplied
 * by the caller. The constructor inflates the grid container and fills it right away through
 * refreshGrid. refreshGrid rebuilds the item list from string, icon and type values and swaps in a
 * new ShareGridAdapter. A tap on a grid cell passes through two listener layers to the listener
 * given to the constructor, and getItemType lets that listener map the tapped position back to the
 * item's sort order.
 */
package com.nordelor.coolsms.ui.composemessage;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.ui.ShareGridAdapter;

import java.util.ArrayList;
import java.util.List;

public class SharePanel {

	private ShareGridAdapter adapter;
	private Activity activity;
	private AdapterView.OnItemClickListener itemClickListener;
	private ViewGroup parentGroup;
	private View gridContainer;
	private int itemLayoutId = R.layout.go_share_grid_view_item;
	private Bitmap previewBitmap;
	private String previewTitle;

	/**
	 * The given listener is wrapped rather than stored, and the wrapper calls it on every tap
	 * without a null check, so l must not be null.
	 */
	public SharePanel(Activity activity, ViewGroup g,
	        final AdapterView.OnItemClickListener l) {
		this.activity = activity;
		this.parentGroup = g;
		this.itemClickListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
			        int position, long id) {
				l.onItemClick(parent, view, position, id);
			}
		};

		// Must run after parentGroup and itemClickListener are assigned, because initView adds the
		// container to parentGroup and installs a grid listener that reads itemClickListener.
		initView();

	}

	/**
	 * Reads from whichever adapter refreshGrid installed last, so pos must be a position in the
	 * most recent build of the item list.
	 */
	public int getItemType(int pos) {
		return ((ShareGridAdapter.ShareGridItem) adapter.getItem(pos)).getSortOrder();
	}

	protected void addItem(List<ShareGridAdapter.ShareGridItem> list, String title, Integer icon,
			int type, boolean enable) {
		list.add(new ShareGridAdapter.ShareGridItem(title, icon, type, enable));
	}

	private void initView() {
		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no root, so the container gets its layout params only from addView below;
		// that is why they are read after addView and then forced to fill the parent.
		this.gridContainer = inflater.inflate(
		        R.layout.go_share_grid_view, null, false);
		this.gridContainer.setBackgroundResource(R.drawable.chatroom_content_tab_bg_color);
		parentGroup.addView(gridContainer);
		ViewGroup.LayoutParams layout = gridContainer.getLayoutParams();
		layout.width = ViewGroup.LayoutParams.MATCH_PARENT;
		layout.height = ViewGroup.LayoutParams.MATCH_PARENT;
		gridContainer.setLayoutParams(layout);

		GridView gridView = (GridView) gridContainer
				.findViewById(R.id.gomms_list_gridview);

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
			        int position, long arg3) {
				itemClickListener.onItemClick(arg0, arg1, position, arg3);
			}

		});
		// Fills the grid immediately; refreshGrid does nothing while gridContainer is still null.
		refreshGrid();
	}

	public void refreshGrid() {

		if (null != gridContainer) {
			// The previous adapter is kept aside so it is cleared only after the grid has been
			// switched to the new one.
			ShareGridAdapter oldAdatper = adapter;

			List<ShareGridAdapter.ShareGridItem> list = buildItems();
			itemLayoutId = R.layout.go_share_grid_view_item;

			adapter = new ShareGridAdapter(activity, itemLayoutId, list);


			GridView gridView = (GridView) gridContainer
					.findViewById(R.id.gomms_list_gridview);

			// If the layout has no grid view, the new adapter is still built and stored but is
			// shown nowhere.
			if (null != gridView) {
				adapter.setGridView(gridView);
				gridView.setAdapter(adapter);
			}

			// Null on the first call, which comes from initView, so nothing is cleared then.
			if (null != oldAdatper) {
				oldAdatper.clear();
			}
		}
	}

	/**
	 * Builds four parallel lists (labels, icons, types, enabled flags) and joins them by index.
	 * The loop is bounded by labels.size(), which is six, so each other list needs at least six
	 * entries in the same order.
	 */
	private List<ShareGridAdapter.ShareGridItem> buildItems() {
		List<ShareGridAdapter.ShareGridItem> items = new ArrayList<ShareGridAdapter.ShareGridItem>();
		List<String> labels = new ArrayList<String>();

		labels.add(activity.getResources().getString(R.string.writesms_add_image));
		labels.add(activity.getResources().getString(R.string.writesms_audio_voice));
		labels.add(activity.getResources().getString(R.string.writesms_video_shoot));
		labels.add(activity.getResources().getString(R.string.convercation_menu_addmms));
		labels.add(activity.getString(R.string.writesms_add_smslib));
		labels.add(activity.getString(R.string.writesms_add_card));
		List<Integer> icons = new ArrayList<Integer>();

		icons.add(Integer.valueOf(R.drawable.tab_ic_photo_selector));
		icons.add(Integer.valueOf(R.drawable.tab_ic_voice_selector));
		icons.add(Integer.valueOf(R.drawable.tab_ic_video_selector));
		icons.add(Integer.valueOf(R.drawable.tab_ic_subject_selector));
		icons.add(Integer.valueOf(R.drawable.tab_ic_quicksms_selector));
		icons.add(Integer.valueOf(R.drawable.tab_ic_launcher_card_selector));
		
		List<Integer> attachTypes = new ArrayList<Integer>();
		attachTypes.add(Integer.valueOf(25));
		attachTypes.add(Integer.valueOf(99));
		attachTypes.add(Integer.valueOf(8));
		attachTypes.add(Integer.valueOf(28));
		attachTypes.add(Integer.valueOf(22));
		attachTypes.add(Integer.valueOf(18));
		if (previewTitle != null && previewBitmap != null) {
		    attachTypes.add(Integer.valueOf(31));
		}
		
		List<Boolean> lC = new ArrayList<Boolean>();
		lC.add(Boolean.valueOf(true));
		lC.add(Boolean.valueOf(true));
		lC.add(Boolean.valueOf(true));
		lC.add(Boolean.valueOf(true));
		lC.add(Boolean.valueOf(true));
		lC.add(Boolean.valueOf(true));
		if (previewTitle != null && previewBitmap != null) {
		    lC.add(Boolean.valueOf(true));
		}

		// Entry i of each list describes one grid cell; for example, i = 0 pairs the add-image
		// label with the photo selector icon, type 25 and enabled true.
		for (int i = 0; i < labels.size(); i++) {
			String label = labels.get(i);
			Integer iterator = icons.get(i);
			int type = attachTypes.get(i).intValue();
			boolean enabled = lC.get(i).booleanValue();
			addItem(items, label, iterator, type, enabled);
		}

		return items;
	}
}
