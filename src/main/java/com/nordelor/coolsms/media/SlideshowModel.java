/*
 * Holds an MMS message as an ordered list of slides, each a group of media. A stored message is
 * read through loadPduBody and split into slides by createFromPduBody, which keeps the loaded
 * body. toPduBody goes the other way, writing one part per media item in slide order. dbSrc is
 * passed on to the persister and to every media object created, while currentSlide and sizeLimit
 * are plain values that callers set and read back.
 */
package com.nordelor.coolsms.media;

import android.content.Context;
import android.net.Uri;

import com.nordelor.coolsms.util.Loger;
import com.nordelor.google.android.mms.MmsException;
import com.nordelor.google.android.mms.pdu.CharacterSets;
import com.nordelor.google.android.mms.pdu.GenericPdu;
import com.nordelor.google.android.mms.pdu.MultimediaMessagePdu;
import com.nordelor.google.android.mms.pdu.PduBody;
import com.nordelor.google.android.mms.pdu.PduPart;
import com.nordelor.google.android.mms.pdu.PduPersister;

import java.io.UnsupportedEncodingException;

/**
 * The slides of an MMS, built from a stored message or for a new one, and turned back into a
 * PDU body for sending or saving.
 */
public class SlideshowModel extends Model.ListModel<MessageSlide> {
    private static final String TAG = "Mms/slideshow";

    private final Context context;
    private final int dbSrc;
    /**
     * Index read by getCurrentSlide; starts at 0 and changes only through setCurrentSlide.
     */
    private int currentSlide;
    private int sizeLimit;
    /**
     * The body the slides were built from; stays null for a slideshow from createNew.
     */
    private PduBody pduBody;

    private SlideshowModel(Context context, int dbSrc) {
        this.context = context;
        this.dbSrc = dbSrc;
    }

    /** An empty slideshow for a new message. */
    public static SlideshowModel createNew(Context context) {
        return new SlideshowModel(context, 0);
    }

    /** The slideshow of a stored message. */
    public static SlideshowModel create(Context context, Uri uri, int dbSrc) throws MmsException {
        return createFromPduBody(context, loadPduBody(context, uri, dbSrc), dbSrc);
    }

    /** The body of a stored message. */
    public static PduBody loadPduBody(Context context, Uri uri, int dbSrc) throws MmsException {
        GenericPdu pdu = PduPersister.getPduPersister(dbSrc).load(uri);
        // Only multimedia PDUs carry a body, so any other type is refused with MmsException.
        if (!(pdu instanceof MultimediaMessagePdu)) {
            throw new MmsException("Unsupported PDU type: " + pdu.getMessageType());
        }
        PduBody body = ((MultimediaMessagePdu) pdu).getBody();
        // A message without a body yields an empty body, so createFromPduBody then builds no
        // slides.
        return body != null ? body : new PduBody();
    }

    /** Slides from a PDU body: text joins the current slide, each image, video or audio
     *  opens a new slide when the current one already has that kind of media. */
    public static SlideshowModel createFromPduBody(Context context, PduBody body, int dbSrc) {
        SlideshowModel slideshow = new SlideshowModel(context, dbSrc);
        slideshow.pduBody = body;
        MessageSlide slide = null;
        for (int i = 0; i < body.getPartsNum(); i++) {
            PduPart part = body.getPart(i);
            if (part.getContentType() == null) {
                continue;
            }
            String type = new String(part.getContentType()).toLowerCase();
            String src = part.generateLocation();
            MediaModel media;
            try {
                // The SMIL layout part is not kept; slides are rebuilt from the order of the other
                // parts alone.
                if (type.equals("application/smil")) {
                    continue;
                } else if (type.startsWith("text/x-vcard") || type.startsWith("text/vcard")) {
                    media = new VCardMedia(context, null, src, part.getDataUri(), dbSrc);
                } else if (type.startsWith("text/")) {
                    media = new TextPart(context, src, textOf(part), dbSrc);
                } else if (type.startsWith("image/")) {
                    media = new ImagePart(context, null, src, part.getDataUri(), dbSrc);
                } else if (type.startsWith("video/")) {
                    media = MessagePart.createVideo(context, part.getDataUri(), dbSrc);
                } else if (type.startsWith("audio/")) {
                    media = new AudioPart(context, null, src, part.getDataUri(), dbSrc);
                } else {
                    media = new AttachmentMedia(context, null, src, part.getDataUri(), dbSrc);
                }
            } catch (Exception e) {
                Loger.w(TAG, "Skipping part " + src + ": " + e);
                continue;
            }
            // Falls back to the part's lowercased type, so toPduBody later has a content type to
            // write.
            if (media.getContentType() == null) {
                media.setContentType(type);
            }
            // Image and video clash with each other because both use the one Image region.
            // Example: parts text, image, text, audio give slide one with text and image; the
            // second text clashes and opens slide two, which the audio joins. Media for which all
            // four checks are false never clash and join the current slide.
            boolean clash = slide != null && (media.isText() && slide.hasText()
                    || media.isImage() && (slide.hasImage() || slide.hasVideo())
                    || media.isVideo() && (slide.hasImage() || slide.hasVideo())
                    || media.isAudio() && slide.hasAudio());
            if (slide == null || clash) {
                slide = new MessageSlide();
                slideshow.items.add(slide);
            }
            slide.add(media);
        }
        return slideshow;
    }

    private static String textOf(PduPart part) {
        byte[] data = part.getData();
        if (data == null) {
            return "";
        }
        // Charset 0 means none was given, and UTF-8 is assumed then.
        int charset = part.getCharset() == 0 ? CharacterSets.UTF_8 : part.getCharset();
        try {
            return new String(data, CharacterSets.getMimeName(charset));
        } catch (UnsupportedEncodingException e) {
            // An encoding name the platform does not know falls back to its default charset.
            return new String(data);
        }
    }

    /** The slides as a PDU body: one part per media item. */
    public PduBody toPduBody(Context context) {
        PduBody body = new PduBody();
        // Counts only media that get written and names media without a source, e.g. type "image"
        // at index 2 gives "image_2".
        int index = 0;
        for (MessageSlide slide : items) {
            for (MediaModel media : slide) {
                PduPart part = new PduPart();
                String contentType = media.getContentType();
                // Media without a content type are left out of the body and do not advance index.
                if (contentType == null) {
                    continue;
                }
                part.setContentType(contentType.getBytes());
                String location = media.getSrc();
                if (location == null) {
                    location = media.getType() + "_" + index;
                }
                index++;
                part.setContentLocation(location.getBytes());
                // The same name serves as Content-Location, in angle brackets as Content-ID, and
                // as the part name.
                part.setContentId(("<" + location + ">").getBytes());
                part.setName(location.getBytes());
                part.setSubId(media.getDataSource());
                // Text is always written inline with UTF-8 as its charset, matching the bytes
                // TextPart encodes; other media send their bytes when held in memory and their URI
                // otherwise.
                if (media instanceof TextPart) {
                    part.setCharset(CharacterSets.UTF_8);
                    part.setData(media.getData());
                } else if (media.getData() != null) {
                    part.setData(media.getData());
                } else {
                    part.setDataUri(media.getUri());
                }
                body.addPart(part);
            }
        }
        return body;
    }

    /** A copy of the body, for a new draft made from this message. */
    public PduBody copyBody(Context context) {
        // Builds a fresh body from the slides rather than returning the loaded pduBody.
        return toPduBody(context);
    }

    public PduBody getPduBody() {
        return pduBody;
    }

    public int getDataSource() {
        return dbSrc;
    }

    public MessageSlide getSlide(int index) {
        return get(index);
    }

    public MessageSlide getCurrentSlide() {
        return get(currentSlide);
    }

    public void setCurrentSlide(int index) {
        currentSlide = index;
    }

    /** Sum of the sizes of all media, in bytes. */
    public int getMessageSize() {
        int size = 0;
        for (MessageSlide slide : items) {
            size += slide.getSlideSize();
        }
        return size;
    }

    public int getSizeLimit() {
        return sizeLimit;
    }

    public void setSizeLimit(int limitType) {
        sizeLimit = limitType;
    }
}
