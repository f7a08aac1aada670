/*
 * Shows each slide of a SlideshowModel as a SlideView page numbered from 1 and passes the actual
 * rendering to SlideshowPresenter. Text and background colors are applied only when a view is
 * created, and -1 means no color has been set. For MMS-conformant SMIL documents, new views are
 * sized from the image and text regions of the current slide. Colors must be set before views are
 * created, because recycled views do not get them again.
 */
package com.nordelor.coolsms.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.nordelor.coolsms.media.MessagePart;
import com.nordelor.coolsms.media.MessageSlide;
import com.nordelor.coolsms.media.SlideshowModel;
import com.nordelor.coolsms.util.ImageUtil;

import java.util.List;

import org.w3c.dom.smil.SMILDocument;

public class SlideshowAdapter extends ArrayAdapter {
	private SlideshowModel slideshow = null;
	private SlideshowPresenter presenter = null;

	private int textColor = -1;
	private SMILDocument document;
	private int backgroundColor = -1;

	public SlideshowAdapter(Context context, int textViewResourceId, List objects, SMILDocument pDocument, SlideshowPresenter presenter) {
		super(context, textViewResourceId, objects);

		document = pDocument;

		this.presenter = presenter;
		// The list passed in must be a SlideshowModel, or this cast fails.
		slideshow = (SlideshowModel) objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SlideView view;
		if (convertView != null) {
			view = (SlideView) convertView;
			view.setIsInINewRead(true);
		} else {
			view = new SlideView(getContext());
			view.setIsInINewRead(true);
			view.setTextSelectable(true);
			if (textColor != -1) {
				view.setTextColor(textColor);
			}
			if (backgroundColor != -1) {
				view.setBackgroundColor(backgroundColor);
			}
			// Conformance sizes come from getCurrentSlide, not from the slide at this position. A
			// missing image or text region leaves its sizes at 0.
			if (SlideshowActivity.isMMSConformance(document)) {
				int textWidth = 0;
				int textHeight = 0;
				int imageWidth = 0;
				int imageHeight = 0;
				MessageSlide slide = slideshow.getCurrentSlide();
				if (slide != null) {
					MessagePart image = slide.getImage();
					if (image != null) {
						imageWidth = image.getWidth();
						imageHeight = image.getHeight();
					}

					MessagePart text = slide.getText();
					if (text != null) {
						textWidth = text.getWidth();
						textHeight = text.getHeight();
					}
				}

				view.enableMMSConformanceMode(textWidth, textHeight, imageWidth, imageHeight);
			}
		}
		// Page numbers are 1-based: position 0 shows as page 1.
		view.setViewPageNum(position + 1);
		// The listener is cleared first so that a recycled view does not keep the image click
		// handler of its previous slide.
		view.setImgClickShowListener(null);
		MessageSlide model = slideshow.getSlide(position);

		MessagePart part = model.getImagePart();
		if (part != null) {
			view.setImgClickShowListener(new ImageUtil.ImageClickListener(getContext(), part));
		}

		// The presenter fills the view with the slide's content after the page number and click
		// listener are set.
		presenter.present(view, model);

		return view;
	}

	public void setTextColor(int color) {
		this.textColor = color;
	}

	public void setBackgroundColor(int color) {
		this.backgroundColor = color;
	};

}
