/*
 * Builds a horizontally scrolling strip of tab views. A single horizontal LinearLayout panel is
 * the scroll view's only child, and addItem appends caller-supplied views to it, optionally
 * separated by divider views built from the drawable given to setDivider. Each added item's id is
 * recorded in mIds, and the item gets a click listener that may update the selected state of panel
 * children and then forwards the item to the registered ItemClickListener. The divider is read
 * only at insertion time, so setDivider must come before addItem for dividers to appear.
 */
package com.nordelor.coolsms.ui.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class HorizationScrollerTab extends HorizontalScrollView{

	protected Context context;
	
	private LinearLayout mPanel;
	
	/**
	 * Ids of every item passed to either addItem, created on the first add; the click listeners
	 * read it to decide whether to change selection.
	 */
	private List mIds;
	private Drawable mDivider;
	private ItemClickListener mItemClickListener;
	
	public HorizationScrollerTab(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		this.init();
	}

	public HorizationScrollerTab(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		this.init();
	}

	public HorizationScrollerTab(Context context) {
		super(context); 
		this.context = context;
		this.init();
	}

	/**
	 * -1 is the MATCH_PARENT value, so the panel fills the scroll view; HorizontalScrollView
	 * accepts one direct child, which is why all items go into the panel.
	 */
	private void init() {
		setHorizontalScrollBarEnabled(false);
		this.mPanel = new LinearLayout(this.context);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				-1, -1);
		this.mPanel.setOrientation(LinearLayout.HORIZONTAL);
		addView(this.mPanel, params);
	}
	
	public void removeAllItemView(){
		if(mPanel != null){
			mPanel.removeAllViews();
		}
	}
	
	public void addItem(final View item) {
		if(item != null){
			if(mIds == null){
				mIds = new ArrayList();
			}
			mIds.add(item.getId());
			ViewGroup.LayoutParams params = item.getLayoutParams();
			if (params == null) {
				params = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			}
			this.mPanel.addView(item, params);
			if(mDivider != null){
				LinearLayout.LayoutParams lineParams;
				// A ColorDrawable has no intrinsic width, so a wrap-content divider would
				// collapse; it gets a fixed 1 px width, while other drawables size the divider by
				// their own width.
				if(mDivider instanceof ColorDrawable){
					lineParams = new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT);
				}else{
					lineParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
				}
				View dividerView = new View(context);
				dividerView.setBackgroundDrawable(mDivider);
				this.mPanel.addView(dividerView,lineParams);
			}
			
			item.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Children are deselected and the clicked item selected only when its id is
					// absent from mIds; the listener below is told of the click in every case.
					if(mIds == null || !mIds.contains(v.getId())){
						for(int i=0;i<mPanel.getChildCount();i++){
							mPanel.getChildAt(i).setSelected(false);
						}
						item.setSelected(true);
					}
					if(mItemClickListener != null){
						mItemClickListener.onItemClick(item);
					}
				}
			});
		}
	}
	
	public void addItem(final View item,int index) {
		if(item != null){
			// Here the divider goes before the item, at a fixed 2 by 40 px, and is skipped for
			// index 0 so the first tab has none ahead of it.
			if(mDivider != null && index != 0){
				LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(2, 40);
				View dividerView = new View(context);
				dividerView.setBackgroundDrawable(mDivider);
				this.mPanel.addView(dividerView,lineParams);
			}
			if(mIds == null){
				mIds = new ArrayList();
			}
			mIds.add(item.getId());
			ViewGroup.LayoutParams params = item.getLayoutParams();
			if (params == null) {
				params = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			}
			this.mPanel.addView(item, params);
			item.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(mIds == null || !mIds.contains(v.getId())){
						for(int i=0;i<mPanel.getChildCount();i++){
							mPanel.getChildAt(i).setSelected(false);
						}
						item.setSelected(true);
					}
					if(mItemClickListener != null){
						mItemClickListener.onItemClick(item);
					}
				}
			});
		}
	}
	
	public void setDivider(Drawable drawable){
		mDivider = drawable;
	}
	
	public interface ItemClickListener{
		
		void onItemClick(View view);
	}
	
	public void setHorizatoinScrollerTabItemClickListener(ItemClickListener listener){
		this.mItemClickListener = listener;
	}
	
	public LinearLayout getPanel(){
		return mPanel;
	}
}
