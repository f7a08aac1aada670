/*
 * A slide is a list of media that, on each add, drops any earlier item of the same type and keeps
 * image and video mutually exclusive; vCards and files can repeat. The getters return the first
 * item of a type cast to its class, or null.
 */
package com.nordelor.coolsms.media;

/**
 * One slide of an MMS: at most one image or video, one audio, one text, and vCards or files.
 */
public class MessageSlide extends Model.ListModel<MediaModel> {
    /**
     * Default length of the slide, used until setDuration.
     */
    private int duration = 5000;

    public MessageSlide() {
    }

    public MediaModel getMedia(int index) {
        return get(index);
    }

    private MediaModel find(String type) {
        for (MediaModel media : items) {
            if (type.equals(media.getType())) {
                return media;
            }
        }
        return null;
    }

    @Override
    protected void onAdd(MediaModel media) {
        // A slide keeps one item of each kind: a new one replaces the old.
        if (!media.isVCard() && !media.isFile()) {
            // Applies only to items other than vCards and files, so several of those can share a
            // slide.
            MediaModel old = find(media.getType());
            if (old != null) {
                // Removed straight from the list, so observers hear only the one notification the
                // add sends.
                items.remove(old);
            }
            if (media.isImage()) {
                // With no video, find returns null and removing null changes nothing. Example:
                // adding an image to [video, text] leaves [text] before the image joins.
                items.remove(find("video"));
            } else if (media.isVideo()) {
                items.remove(find("image"));
            }
        }
    }

    public boolean hasText() {
        return find("text") != null;
    }

    public boolean hasImage() {
        return find("image") != null;
    }

    public boolean hasVideo() {
        return find("video") != null;
    }

    public boolean hasAudio() {
        return find("audio") != null;
    }

    public boolean hasVCard() {
        return find("vcard") != null;
    }

    public boolean hasAttachment() {
        return find("file") != null;
    }

    public TextPart getText() {
        // Throws ClassCastException if a "text" item is not a TextPart.
        return (TextPart) find("text");
    }

    public ImagePart getImage() {
        return (ImagePart) find("image");
    }

    /** The picture of the slide: its image, else its video. */
    public MessagePart getImagePart() {
        MessagePart part = getImage();
        // Example: a slide with only a video returns that video; with neither, null.
        return part != null ? part : getVideo();
    }

    public MessagePart getVideo() {
        return (MessagePart) find("video");
    }

    public AudioPart getAudio() {
        return (AudioPart) find("audio");
    }

    public VCardMedia getVCard() {
        return (VCardMedia) find("vcard");
    }

    public AttachmentMedia getAttachment() {
        return (AttachmentMedia) find("file");
    }

    public boolean isTextOnly() {
        return hasText() && size() == 1;
    }

    public boolean isImage() {
        return hasImage();
    }

    public boolean isVideo() {
        return hasVideo();
    }

    public boolean isAudio() {
        return hasAudio();
    }

    public boolean isVcard() {
        return hasVCard();
    }

    public boolean isFile() {
        return hasAttachment();
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /** Total size in bytes of the slide's media. */
    public int getSlideSize() {
        int size = 0;
        for (MediaModel media : items) {
            // Items of unknown size add 0, so the sum can fall below the real size.
            size += media.getSize();
        }
        return size;
    }
}
