/*
 * Fills SlideViews from a slideshow model. Each call resets the view, then sets the slide's text,
 * picture, video and audio in that order, so when a slide has both video and audio the play row
 * ends up on the audio. The no-argument present and every model change show only slide 0, and only
 * when the view is a SlideView and the model a SlideshowModel with at least one slide. Pictures
 * are decoded in two passes: first only the bounds are read, then the picture is decoded with a
 * power-of-two sample size.
 */
package com.nordelor.coolsms.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.nordelor.android.util.loader.PresentationParams;
import com.nordelor.coolsms.media.AudioPart;
import com.nordelor.coolsms.media.MessagePart;
import com.nordelor.coolsms.media.MessageSlide;
import com.nordelor.coolsms.media.Model;
import com.nordelor.coolsms.media.SlideshowModel;
import com.nordelor.coolsms.media.TextPart;

import java.io.InputStream;

/**
 * Shows the slides of a slideshow in SlideViews: the text, the picture (scaled down to the
 * screen width), and the play row of the audio or video.
 */
public class SlideshowPresenter extends BasePresenter {

    public SlideshowPresenter(Context context, Resettable view, Model model) {
        super(context, view, model);
    }

    /** Shows the first slide in the presenter's own view. */
    @Override
    public void present() {
        if (view instanceof SlideView && model instanceof SlideshowModel
                && ((SlideshowModel) model).size() > 0) {
            present((SlideView) view, ((SlideshowModel) model).getSlide(0));
        }
    }

    @Override
    public void present(PresentationParams params) {
        present();
    }

    /** Binds one slide to one view. */
    public void present(SlideView view, MessageSlide slide) {
        view.reset();
        if (slide == null) {
            return;
        }
        TextPart text = slide.getText();
        if (text != null) {
            view.setText(text.getSrc(), text.getText());
        }
        MessagePart image = slide.getImagePart();
        if (image != null) {
            // A picture that fails to decode comes back null and leaves the picture row hidden.
            view.setImage(image.getSrc(), decode(image));
        }
        MessagePart video = slide.getVideo();
        if (video != null) {
            view.setVideo(video.getSrc(), video.getUri(), null);
        }
        AudioPart audio = slide.getAudio();
        if (audio != null) {
            view.setAudio(audio.getUri(), audio.getSrc(), null);
        }
    }

    private Bitmap decode(MessagePart part) {
        InputStream in = null;
        try {
            in = part.openInputStream();
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            // The bounds-only pass fills outWidth without allocating pixels but consumes the
            // stream, hence the reopen below.
            BitmapFactory.decodeStream(in, null, opts);
            in.close();
            int width = context.getResources().getDisplayMetrics().widthPixels;
            int sample = 1;
            // Halves while the halved width still covers the screen: a 2000 px picture on a 720 px
            // screen stops at sample 2 and decodes 1000 px wide, while a picture narrower than
            // twice the screen keeps sample 1.
            while (opts.outWidth / (sample * 2) >= width) {
                sample *= 2;
            }
            opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            in = part.openInputStream();
            return BitmapFactory.decodeStream(in, null, opts);
        } catch (Exception e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    // already closed
                }
            }
        }
    }

    @Override
    public void onModelChanged(Model model, boolean dataChanged) {
        present();
    }

    @Override
    public void cancelBackgroundLoading() {
    }
}
