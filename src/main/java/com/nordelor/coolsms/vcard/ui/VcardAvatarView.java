/*
 * A RelativeLayout header that, once inflated, exposes its title text, avatar badge and name text
 * through getters. The children are looked up by id in onFinishInflate, so each getter returns
 * null before inflation completes or when the layout lacks that id.
 */
package com.nordelor.coolsms.vcard.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordelor.android.widget.QuickContactBadge;
import com.nordelor.coolsms.R;

public class VcardAvatarView extends RelativeLayout{
    



    /** The avatar view within this header. */
    private QuickContactBadge avatarBadge;
    public QuickContactBadge getAvatar() {
        return avatarBadge;
    }
    
    
    /** The title text for this header. */
    private TextView titleView;
    public TextView getTitle(){
    	return titleView;
    	
    }
    
    private TextView nameView;
    
    public TextView getName(){
    	return nameView;
    }


    private Context context;


    /**
     * Each constructor passes a default style of 0 unless one is given, and keeps the context.
     */
    public VcardAvatarView(Context context){
    	super(context,null,0);
    	this.context = context;
    }

    public VcardAvatarView(Context context, AttributeSet attrs){
    	super(context,attrs,0);
    	this.context = context;
    }
       
    public VcardAvatarView(Context context, AttributeSet attrs,int defStyle){
    	super(context,attrs,defStyle);
    	this.context = context;
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The lookups run after super.onFinishInflate, when the children are already attached.
        titleView = (TextView) findViewById(R.id.title);
        avatarBadge = (QuickContactBadge) findViewById(R.id.avatar);
        nameView = (TextView) findViewById(R.id.name);
        
        
    }
    
  
  
}
