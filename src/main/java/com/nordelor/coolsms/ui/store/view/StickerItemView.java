/*
 * Popup list cell that shows one doodle icon, either as a network image or as a GIF drawable, and
 * keeps its list position and model for the caller to read back. The position and model
 * constructor inflates the layout and loads the URL at once. The AttributeSet constructors inflate
 * nothing, so both image views stay null, and the two visibility methods switch which view is
 * shown.
 */
package com.nordelor.coolsms.ui.store.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.ui.graffito.icon.DoodleIconModel;
import com.nordelor.coolsms.ui.imageload.KPNetworkImageView;

import pl.droidsonroids.gif.GifImageView;

public class StickerItemView extends LinearLayout {

	private GifImageView gifView;
	private KPNetworkImageView imageView;

	private Context context;
	private int curPosition;
	private DoodleIconModel icon;

	private String imageUrl;

	public StickerItemView(Context context,int position,DoodleIconModel bean,String imageUrl) {
		super(context);
		this.context = context;
		this.curPosition = position;
		this.icon = bean;
		this.imageUrl = imageUrl;
		initViews();
	}

	public StickerItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StickerItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private void initViews() {
		LayoutInflater.from(getContext()).inflate(R.layout.mainpage_pop_lv_item, this, true);
		imageView = (KPNetworkImageView) findViewById(R.id.mainpage_pop_lv_item_img);
		gifView = (GifImageView) findViewById(R.id.mainpage_pop_lv_item_gif);
		imageView.setThemeImageUrl(imageUrl);
	}

	public void setImgeVisible(){
		gifView.setVisibility(GONE);
		imageView.setVisibility(VISIBLE);
	}

	/**
	 * Only the GIF view receives the drawable; the network image keeps the URL set in initViews.
	 */
	public void setGifVisible(Drawable drawable){
		gifView.setVisibility(VISIBLE);
		gifView.setImageDrawable(drawable);
		imageView.setVisibility(GONE);
	}

	public int getCurPosition(){
		return curPosition;
	}

	public DoodleIconModel getIcon(){
		return icon;
	}
}
