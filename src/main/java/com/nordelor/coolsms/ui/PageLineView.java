/*
 * Holds one TextView inflated from page_line_view and shows the page label text given to
 * setPageNum.
 */
package com.nordelor.coolsms.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.nordelor.coolsms.R;

public class PageLineView extends FrameLayout{
	private TextView pageView;
	
	public PageLineView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	public PageLineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public PageLineView(Context context) {
		super(context);
		initView();
	}
	
	/**
	 * Every constructor runs this, so pageView is set before setPageNum can be called.
	 */
	private void initView() {
		LayoutInflater.from(getContext()).inflate(R.layout.page_line_view, this);
		pageView = (TextView)findViewById(R.id.page);
	}
	
	public void setPageNum(String s) {
		pageView.setText(s);
	}

}
