/*
 * Makes a LinearLayout checkable by passing setChecked, isChecked and toggle on to the descendant
 * with id check, which is found lazily.
 */
package com.nordelor.coolsms.tag;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

import com.nordelor.coolsms.R;

public class CheckedLayout extends LinearLayout implements Checkable{

	/**
	 * This lookup runs before any child is added, so each method below retries it while the field
	 * is still null and does nothing if no such view exists.
	 */
	private Checkable checkable = (Checkable) findViewById(R.id.check);
	
	public CheckedLayout(Context c){
		super(c);
	}
	
	public CheckedLayout(Context c, AttributeSet a){
		super(c, a);
	}
	
	@Override
	public void setChecked(boolean b) {
		if(checkable == null){
			checkable = (Checkable) findViewById(R.id.check);
		}
		if(checkable != null){
			checkable.setChecked(b);
		}
	}

	@Override
	public boolean isChecked() {
		// Without a check view the layout reports unchecked.
		boolean ret = false;
		if(checkable == null){
			checkable = (Checkable) findViewById(R.id.check);
		}
		if(checkable != null){
			ret = checkable.isChecked();
		}
		return ret;
	}

	@Override
	public void toggle() {
		if(checkable == null){
			checkable = (Checkable) findViewById(R.id.check);
		}
		if(checkable != null){
			checkable.toggle();
		}
	}

}
