/*
 * Inflates a caller-chosen layout into a RelativeLayout tab item and looks up the optional
 * children with the platform ids android.R.id.title and android.R.id.icon. Both start hidden, and
 * each setText or setImage call fills its child and makes it visible, doing nothing when the
 * layout lacks that child.
 */
package com.nordelor.coolsms.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class HorizationScrollerTabItem extends RelativeLayout{
	
	private ImageView icon;
	
	private TextView title;
	
	private Context context;
	
	public HorizationScrollerTabItem(Context context,int layout,Drawable drawable) {
		super(context);
		this.context = context;
		init(layout,drawable);
	}

	/**
	 * Passing true attaches the layout's root here, so the findViewById lookups below search the
	 * inflated content.
	 */
	private void init(int layout,Drawable drawable) {
		LayoutInflater.from(context).inflate(layout, this,true);
		setBackgroundDrawable(drawable);
		title = (TextView) findViewById(android.R.id.title);
		icon = (ImageView) findViewById(android.R.id.icon);
		if(title != null){
			title.setVisibility(GONE);
		}
		if(icon != null){
			icon.setVisibility(GONE);
		}
		
	}
	
	public void setImage(int resourceId){
		if(icon!=null){
			icon.setImageResource(resourceId);
			icon.setVisibility(VISIBLE);
		}
	}
	
	public void setImage(Drawable drawable){
		if(icon!=null){
			icon.setImageDrawable(drawable);
			icon.setVisibility(VISIBLE);
		}
	}
	
	public void setText(int resourceText){
		if(title != null){
			title.setText(resourceText);
			title.setVisibility(VISIBLE);
		}
	}
	
	public void setText(String text){
		if(title != null){
			title.setText(text);
			title.setVisibility(VISIBLE);
		}
	}
}
