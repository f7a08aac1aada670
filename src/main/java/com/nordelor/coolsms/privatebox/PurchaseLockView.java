/*
 * Full-size overlay that blocks a given FrameLayout until a subscription check passes.
 * checkPurchase queries the yearly SVIP product, then either adds this view over the container,
 * with a button that opens the subscription screen, or removes the view from its parent. The
 * attached flag is true while the overlay is not in the container, so repeated checks neither add
 * it twice nor try to remove it when it is absent.
 */
package com.nordelor.coolsms.privatebox;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.background.pro.StatisticsUploader;
import com.nordelor.coolsms.purchase.SvipUtils;

public class PurchaseLockView extends RelativeLayout  {
    private FrameLayout container;
    private Context context;
    private boolean attached = true;

	public PurchaseLockView(Context context, FrameLayout container){
		super(context);
		this.context = context;
		this.container = container;
        LayoutInflater.from(getContext()).inflate(R.layout.private_notify_puchase_view, this);
        setBackgroundColor(0xaa000000);
        // Setting even a null listener makes the view clickable, so taps on the overlay are
        // consumed instead of reaching the controls beneath.
        setOnClickListener(null);
    } 
	
    public void checkPurchase() {
        if (SvipUtils.querySvip(getContext(), "com.nordelor.sms.svip.yearly")) {
            hideLock();
        } else {
        	showLock();
        }
    }
	

    private void showLock() {
    	// Returns without adding anything when the overlay is already in place or there is no
    	// container.
    	if (!attached||container == null) return;
    	
		Button button = (Button) findViewById(R.id.buy);
		button.setText(R.string.unlocked);
    	button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
            	StatisticsUploader.logEvent("svip_subs_private_enter", "");
                SvipUtils.startSubsActivity(context);
            }
        });

    	FrameLayout.LayoutParams ll = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    	container.addView(this, ll);
    	setSoftInputAdjust();
    	attached = false;
	}

    private void hideLock() {
      if (!attached) {
    	  try{
        ViewParent parent = getParent();
        if (parent != null && parent instanceof ViewGroup) {
            ((ViewGroup)parent).removeView(this);
        }
	      attached = true;
	      }catch(Exception e){}
      }
	}
    
    /**
     * getContext() must be an Activity here, or the cast throws.
     */
    private void setSoftInputAdjust() {
    	((Activity)getContext()).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
    			| WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}
}
