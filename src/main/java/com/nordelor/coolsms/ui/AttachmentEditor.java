/*
 * Shows a panel for the draft message's attachment and turns taps on its buttons into handler
 * messages. update() hides the previous panel and picks a layout from the slideshow model: several
 * slides get the slideshow panel, and a single slide gets the image, video, audio, vCard or file
 * panel. Each panel is inflated from its ViewStub on first use and found again later, then bound
 * to a presenter. Every button sends one of the MSG_ codes to the Handler given through
 * setHandler(). setCanSend() enables or disables the send buttons, which exist only while the
 * slideshow panel is in use.
 */
package com.nordelor.coolsms.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.bigmms.media.view.CoverImageView;
import com.nordelor.coolsms.data.WorkingMessage;
import com.nordelor.coolsms.media.MediaModel;
import com.nordelor.coolsms.media.MessageSlide;
import com.nordelor.coolsms.media.SlideshowModel;
import com.nordelor.coolsms.media.VCardMedia;
import com.nordelor.coolsms.sim.DualSimUtil;

import java.util.ArrayList;

public class AttachmentEditor extends LinearLayout{

	/**
	 * Message codes delivered to the handler from setHandler(), as Message.what, when the matching
	 * button or preview is tapped.
	 */
	public static final int MSG_EDIT_SLIDESHOW		= 1;
	public static final int MSG_SEND_SLIDESHOW		= 2;
	public static final int MSG_PLAY_SLIDESHOW		= 3;
	public static final int MSG_REMOVE_ATTACHMENT	= 10;
	public static final int MSG_SEND_SLIDERSHOW_SIM1 = 11;
	public static final int MSG_SEND_SLIDERSHOW_SIM2 = 12;
	public static final int MSG_VIEW_FILE			 = 13;
	public static final int MSG_VIEW_VCARD			 = 15;
	public static final int MSG_REMOVE_SLDESHOW		 = 16;

	public static final int MSG_PLAY_VIDEO		= 7;
	public static final int MSG_PLAY_AUDIO		= 8;
	public static final int MSG_VIEW_IMAGE		= 9;
	

    /**
     * Read when a click happens, not when a listener is made, so setHandler() may be called after
     * update() and still apply to every listener.
     */
    private Handler mHandler;

    private final Context context;
    private SlideshowModel model;
    private BasePresenter presenter;
    private MediaView2 attachmentView;
    /**
     * Starts false, so the send buttons stay disabled until setCanSend(true) is called.
     */
    private boolean canSend;
    private ImageButton sendButton;
    private ImageButton sim1SendButton;
    private ImageButton sim2SendButton;
    public ArrayList mList = null;
    
    public AttachmentEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Hides the previous panel first so that only the panel for the current attachment stays
     * visible. Nothing new is shown when the message has no attachment (text only).
     */
    public void update(WorkingMessage msg) {
 
    	// Previously shown panels stay in the layout but are set to GONE, so inflateOrFind() can
    	// find and reuse them later.
    	hideView();
    	attachmentView = null;
    	
    	if(msg.hasAttachment()){
    		model = msg.getSlideshowModel();
    		attachmentView = createAttachmentView(false);
    		
    		// The presenter is kept and given the new view when the model is equal to its own. A
    		// different model gets a new thumbnail presenter from the factory.
    		if (presenter != null && model.equals(presenter.getModel())) {
    			presenter.setView(attachmentView);
    		} else {
    			presenter = MediaPresenterFactory.create("MmsThumbnailPresenter", context , attachmentView , model);
    		}
    		
    		if(presenter!=null){
    			presenter.present();
    		}
       }
    }
   
    public void setHandler(Handler handler){
    	mHandler = handler;
    }
    public void setCanSend(boolean canSend) {
        // Only a change to the flag reaches the buttons. createSlideshowView() applies the current
        // flag itself when it finds the buttons.
        if (this.canSend != canSend) {
            this.canSend = canSend;
            updateSendButtons();
        }
    }

    private void updateSendButtons() {
        // In dual-SIM mode each SIM button is enabled only if sending is allowed and that SIM is
        // available. Otherwise only the single send button is updated. The buttons are null until
        // the slideshow panel has been created, and the null checks skip them.
        if (DualSimUtil.getSubIdColumn()) {
            if (sim1SendButton != null) {
                final boolean enableSim1 = canSend && DualSimUtil.getSimInfo().isSim1Available();
                sim1SendButton.setEnabled(enableSim1);
                sim1SendButton.setFocusable(enableSim1);
            }
            if (sim2SendButton != null) {
                final boolean enableSim2 = canSend && DualSimUtil.getSimInfo().isSim2Available();
                sim2SendButton.setEnabled(enableSim2);
                sim2SendButton.setFocusable(enableSim2);
            }
        } else {
            if (sendButton != null) {
        		sendButton.setEnabled(canSend);
        		sendButton.setFocusable(canSend);
        	}
        }
    }

    public void hideView(){
    	// Only the current panel is hidden; update() clears the reference right after this.
    	if(attachmentView != null){
    		((View) attachmentView).setVisibility(View.GONE);
    	}
    }
    
    /**
     * findViewById or ViewStub.inflate as needed.
     * 
     * @param stubId
     *            id to find or inflate
     * @param viewId
     *            id to find or inflate
     * 
     * @return inflated or found view
     */
    private View inflateOrFind(int stubId, int viewId) {
        // After the first inflate, the stub is replaced in the hierarchy by a view with viewId, so
        // every later call returns early here.
        View found = findViewById(viewId);

        if (null != found) {
            return found;
        }

        // On the first call for a panel the stub must still be present, since nothing here checks
        // it for null.
        ViewStub viewStub = (ViewStub) findViewById(stubId);

        found = viewStub.inflate();

        return found;
    }
    
    private MediaView2 createAttachmentView(boolean isSim){
    	MediaView2 view = null;
    	
    	boolean isPortraitMode = isPortrait();
    	
    	// More than one slide always uses the slideshow panel. Otherwise the first slide is
    	// checked as image, video, audio, vCard and then file, and the first match wins. If none
    	// matches, null is returned.
    	if (model != null && model.size() > 1) {
    		view = createSlideshowView(isPortraitMode);
        } else {
        	// Assumes the model holds at least one slide, since it is read without a size check.
        	MessageSlide slide = model.get(0);
            if (slide.isImage()) {
            	view = createSingleAttachmentView(R.id.image_attachment_view_portrait_stub, R.id.image_attachment_view_portrait, R.id.remove_image_button, MSG_REMOVE_ATTACHMENT);
            	final View image = (View) view;
            	CoverImageView coverImage = (CoverImageView) image.findViewById(R.id.image_content);
            	if(coverImage != null){
            		// Tapping the image preview asks the handler to view the image, separate from
            		// the remove button wired in createSingleAttachmentView().
            		coverImage.setOnClickListener(new MessageClickListener(MSG_VIEW_IMAGE));
            	}
            	
            } else if (slide.isVideo()) {
            	view = createSingleAttachmentView(R.id.video_attachment_view_portrait_stub, R.id.video_attachment_view_portrait, R.id.remove_video_button, MSG_REMOVE_ATTACHMENT);
            	final View video = (View) view;
            	ImageView coverImage = (ImageView) video.findViewById(R.id.video_play_btn);
            	if(coverImage != null){
            		coverImage.setOnClickListener(new MessageClickListener(MSG_PLAY_VIDEO));
            	}
            } else if(slide.isAudio()){
            	view = createSingleAttachmentView(R.id.audio_attachment_view_portrait_stub, R.id.audio_attachment_view_portrait, R.id.remove_audio_button, MSG_REMOVE_ATTACHMENT);
            	final View audio = (View) view;
            	ImageView coverImage = (ImageView) audio.findViewById(R.id.audio_img_view);
            	if(coverImage != null){
            		coverImage.setOnClickListener(new MessageClickListener(MSG_PLAY_AUDIO));
            	}
                
            } else if(slide.isVcard()){
            	final int count = slide.size();
            	
            	VCardMedia vcard = null;
                MediaModel media = null;
                // Takes the first VCardMedia among the slide's media, and its contact names become
                // the panel's label.
                for (int i = 0; i < count; i++) {
                    media = slide.getMedia(i);
                    if (media instanceof VCardMedia) {
                        vcard = (VCardMedia) media;
                        break;
                    }
                }
            	
            	view = createSingleAttachmentView(R.id.vcard_attachment_view_portrait_stub, R.id.vcard_attachment_view_portrait, R.id.remove_file_button, MSG_REMOVE_ATTACHMENT);
            	final View vcardView = (View) view;
 
            	TextView name = (TextView) vcardView.findViewById(R.id.name);
            	name.setText(vcard.getContactNames());
            	
            	View vcardRootView  = vcardView.findViewById(R.id.vcard_main);
            	// The whole vCard area is clickable and opens the card through MSG_VIEW_VCARD.
            	vcardRootView.setOnClickListener(new MessageClickListener(MSG_VIEW_VCARD));
            	
            } else if(slide.isFile()){
            	view = createSingleAttachmentView(R.id.file_attachment_view_portrait_stub,R.id.file_attachment_view_portrait, R.id.remove_file_button, MSG_REMOVE_ATTACHMENT);
            	final View file = (View) view;
            	ImageView coverImage = (ImageView) file.findViewById(R.id.file_view);
            	if(coverImage != null){
            		coverImage.setOnClickListener(new MessageClickListener(MSG_VIEW_FILE));
            	}
            }
        }
    	
    	return view;
    }

    private boolean isPortrait() {
        Configuration config = context.getResources().getConfiguration();
        
        // Any orientation other than portrait, including undefined, counts as not portrait.
        return config.orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    private MediaView2 createSingleAttachmentView(int portraitStubId, int portraitId, int removeBtnId, int removeMsg) {
        // The inflated root must be a LinearLayout that also implements MediaView2, since both
        // casts are unchecked.
        LinearLayout root =(LinearLayout) inflateOrFind(portraitStubId, portraitId);
        
        root.setVisibility(View.VISIBLE);
        ImageButton removeBtn = (ImageButton) root.findViewById(removeBtnId);
        // The remove button is wired on every call, which also replaces the listener on a reused
        // panel.
        removeBtn.setOnClickListener(new MessageClickListener(removeMsg));

        return (MediaView2) root;
    }

    private MediaView2 createSlideshowView(boolean isPortrait) {
        LinearLayout root = (LinearLayout) inflateOrFind(R.id.slideshow_attachment_view_portrait_stub, R.id.slideshow_attachment_view_portrait);
        
        root.setVisibility(View.VISIBLE);
        Button edtBtn = (Button) root.findViewById(R.id.edit_slideshow_button);
        ImageButton removeSlideshowBtn = (ImageButton) root.findViewById(R.id.remove_video_button);
        // In dual-SIM mode the two SIM buttons are shown and the generic one is hidden. Otherwise
        // only the generic button gets a listener, and the SIM buttons keep the visibility set in
        // the layout.
        if (DualSimUtil.getSubIdColumn()) {
            sendButton = (ImageButton) root.findViewById(R.id.send_slideshow_button);
            sim1SendButton = (ImageButton) root.findViewById(R.id.send_slideshow_button_sim1);
            sim2SendButton = (ImageButton) root.findViewById(R.id.send_slideshow_button_sim2);
            
            sim1SendButton.setVisibility(View.VISIBLE);
            sim2SendButton.setVisibility(View.VISIBLE);
            sendButton.setVisibility(View.GONE);

            sim1SendButton.setOnClickListener(new MessageClickListener(MSG_SEND_SLIDERSHOW_SIM1));
            sim2SendButton.setOnClickListener(new MessageClickListener(MSG_SEND_SLIDERSHOW_SIM2));
        } else {
            sendButton = (ImageButton) root.findViewById(R.id.send_slideshow_button);
            sendButton.setOnClickListener(new MessageClickListener(MSG_SEND_SLIDESHOW));
        }
        
        // Applies the stored canSend flag to the buttons just found, because setCanSend() does
        // nothing until the flag changes.
        updateSendButtons();
        
        ImageButton playBtn = (ImageButton) root.findViewById(R.id.play_slideshow_button);	
        edtBtn.setOnClickListener(new MessageClickListener(MSG_EDIT_SLIDESHOW));
        playBtn.setOnClickListener(new MessageClickListener(MSG_PLAY_SLIDESHOW));
        removeSlideshowBtn.setOnClickListener(new MessageClickListener(MSG_REMOVE_SLDESHOW));
        
        return (MediaView2) root;
    }
    
	
    /**
     * Each instance carries one fixed MSG_ code and posts it, pulled from the Message pool, to
     * mHandler on every click.
     */
    private class MessageClickListener implements View.OnClickListener{
		private int what;
		
		public MessageClickListener(int what){
			this.what = what;
		}
		
		@Override
		public void onClick(View arg0) {
			Message msg = Message.obtain(mHandler, what);
			msg.sendToTarget();
		}
	}
}
