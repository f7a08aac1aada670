/*
 * Renders the first slide of a slideshow model into a MediaView2 as a compact thumbnail. One kind
 * of attachment is chosen per slide, in this priority: image, video, audio, vCard, then generic
 * attachment. Images and videos show a sized placeholder and start an asynchronous thumbnail load.
 * The result comes back through thumbnailCallback, which either forwards it to the caller's
 * callback or draws it on the view itself. pendingLoad and externalCallback are shared between
 * present and that callback.
 */
package com.nordelor.coolsms.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.nordelor.android.util.loader.BackgroundLoader;
import com.nordelor.android.util.loader.LoadFuture;
import com.nordelor.android.util.loader.PresentationParams;
import com.nordelor.android.util.loader.ThumbnailManager;
import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.media.AttachmentMedia;
import com.nordelor.coolsms.media.AudioPart;
import com.nordelor.coolsms.media.ImagePart;
import com.nordelor.coolsms.media.MessagePart;
import com.nordelor.coolsms.media.MessageSlide;
import com.nordelor.coolsms.media.Model;
import com.nordelor.coolsms.media.SlideshowModel;
import com.nordelor.coolsms.media.VCardMedia;

public class MmsThumbnailPresenter extends BasePresenter {
	private PresentationParams externalCallback;
	/**
	 * Handle of the thumbnail load in progress; set by bindImage or bindPart and cleared when the
	 * callback fires.
	 */
	private LoadFuture pendingLoad;

	public MmsThumbnailPresenter(Context context, Resettable view, Model model) {
		super(context, view, model);
		
	}
	
	
	private PresentationParams thumbnailCallback = new PresentationParams<ThumbnailManager.LoadedImage>() {
		@Override
		public void onLoaded(ThumbnailManager.LoadedImage result, Throwable exception) {
			// Failed loads draw nothing, but the code below still clears the pending load and
			// unregisters the callback.
			if (exception == null) {
				if (pendingLoad != null) {
					synchronized (pendingLoad) {
						pendingLoad.setDone(true);
					}
				}
				if (externalCallback != null) {
					externalCallback.onLoaded(result, exception);
				} else {
					// No external callback: show the thumbnail directly
					MessageSlide slide = ((SlideshowModel) model).get(0);
					if (slide != null) {
						// The slide is re-read and the result type is matched against it, so a
						// video frame is never drawn as an image or the reverse.
						if (slide.hasVideo() && result.isVideo) {
							((MediaView2) view).setVideoThumbnail(null,
									result.bitmap);
						} else if (slide.hasImage() && !result.isVideo) {
							((MediaView2) view)
									.setImage(null, result.bitmap);
						}
					}
				}
			}
			// Remove the pending operation now
			pendingLoad = null;
			// Unregister this callback from the thumbnail manager
			((BackgroundLoader) MmsApp.getMmsApp()
					.getThumbnailManager()).removeCallback(this);
		}
	};

	@Override
	public void present(PresentationParams callback) {
		// Stored before binding so that a load finishing later is routed to this caller instead of
		// being drawn here.
		externalCallback = callback;
		MessageSlide slide = ((SlideshowModel) model).get(0);
		if (slide != null) {
			bindSlide((MediaView2) view, slide);
		}
	}

	private void bindSlide(MediaView2 view, MessageSlide slide) {
		view.reset();
		if (slide.hasImage()) {
			bindImage(view, slide.getImage());
		} else if (slide.hasVideo()) {
			bindPart(view, slide.getVideo());
		} else if (slide.hasAudio()) {
			bindMedia(view, slide.getAudio());
		} else if (slide.hasVCard()) {
			bindVCard(view, slide.getVCard());
		} else if (slide.hasAttachment()) {
			bindVCardMedia(view, slide.getAttachment());
		}
	}

	/**
	 * Shows a loading placeholder and starts loading the picture thumbnail.
	 */
	private void bindImage(MediaView2 view, ImagePart imageModel) {
		// Images always get a fixed 144x176 placeholder, unlike videos, whose placeholder follows
		// their own size.
		view.setMmsLoadingImage(144, 176);
		pendingLoad = imageModel.loadThumbnail(thumbnailCallback);
		view.setImageSize(imageModel.getExtras());
	}

	/**
	 * Shows a loading placeholder sized to the video and starts loading its thumbnail.
	 */
	private void bindPart(MediaView2 view, MessagePart part) {
		// Scales the video size down to the thumbnail size and adds padding. For example, 640x480
		// with a sample size of 4 and padding 10 gives a 170x130 placeholder.
		int sampleSize = ThumbnailManager.computeSampleSize(
				part.getWidth(), part.getHeight(),
				ThumbnailManager.THUMBNAIL_SIZE);
		int pading = context.getResources().getDimensionPixelSize(R.dimen.thumnail_default_bg_padding);
		view.setMmsLoadingImage(part.getWidth() / sampleSize + pading, part.getHeight()
				/ sampleSize + pading);
		pendingLoad = part.loadThumbnail(thumbnailCallback);
		view.setImageSize(part.getExtras());
	}

	/**
	 * Shows the audio attachment.
	 */
	protected void bindMedia(MediaView2 view, AudioPart mediaModel) {
		view.setAudio(mediaModel.getUri(), mediaModel.getName(), mediaModel.getExtras());
	}

	protected void bindVCard(MediaView2 view, VCardMedia vcardModel) {
		if (vcardModel.isDrmProtected()) {
			bindDrmPlaceholder(view, vcardModel.getName());
		} else {
			Bitmap vcardImage=VCardMedia
					.getVCardIcon(context);
			view.setImage(vcardModel.getName(), vcardImage);
		}
	}

	/**
	 * Generic attachments are shown through the audio row, with the same uri, name and extras.
	 */
	protected void bindVCardMedia(MediaView2 view, AttachmentMedia vcardMediaModel) {
		if (vcardMediaModel.isDrmProtected()) {
			bindDrmPlaceholder(view, vcardMediaModel.getName());
		} else {
			view.setAudio(vcardMediaModel.getUri(),
					vcardMediaModel.getName(), vcardMediaModel.getExtras());
		}
	}

	private void bindDrmPlaceholder(MediaView2 view, String text) {
		view.setImage(
				text,
				BitmapFactory.decodeResource(context.getResources(),
						R.drawable.ic_mms_drm_protected));
	}

	@Override
	public void onModelChanged(Model model, boolean dataChanged) {
	}

	@Override
	public void cancelBackgroundLoading() {
	    // Only image thumbnails are cancelled; a video thumbnail load keeps running.
	    MessageSlide slide = ((SlideshowModel) model).get(0);
	    if (slide != null && slide.hasImage()) {
	        slide.getImage().cancelThumbnailLoading();
	    }
	}

	@Override
	public void present() {
		// Unlike present(callback), this skips binding when no view is attached and leaves any
		// earlier external callback in place.
		MessageSlide slide = ((SlideshowModel) model).get(0);
		if(slide != null && view != null) {
			bindSlide((MediaView2)view, slide);
		}
	}
}
