/*
 * Ordered list of PduPart objects that forms a multipart body. Parts are added at the end or at an
 * index, removed, and looked up by position or by content id, location, name or file name. Null
 * parts are refused with a NullPointerException, so every stored part is non-null.
 */
package com.nordelor.google.android.mms.pdu;

import java.util.ArrayList;
import java.util.List;

/**
 * The parts of a multipart MMS body, in order.
 */
public class PduBody {
    /**
     * Final and created once, so removeAll empties this list without replacing it; the list order
     * is the part order.
     */
    private final List<PduPart> mParts = new ArrayList<PduPart>();

    public PduBody() {
    }

    public boolean addPart(PduPart part) {
        if (part == null) {
            throw new NullPointerException();
        }
        return mParts.add(part);
    }

    public void addPart(int index, PduPart part) {
        if (part == null) {
            throw new NullPointerException();
        }
        mParts.add(index, part);
    }

    public PduPart removePart(int index) {
        // An index out of range throws IndexOutOfBoundsException from the list.
        return mParts.remove(index);
    }

    public void removeAll() {
        mParts.clear();
    }

    public PduPart getPart(int index) {
        return mParts.get(index);
    }

    public int getPartIndex(PduPart part) {
        // indexOf compares with equals and returns -1 when the part is absent.
        return mParts.indexOf(part);
    }

    public int getPartsNum() {
        return mParts.size();
    }

    public PduPart getPartByContentId(String cid) {
        for (PduPart part : mParts) {
            // The stored bytes are decoded with the platform default charset before comparison,
            // and the first match in list order wins. Parts without a content id are skipped, and
            // a null cid throws once a part with an id is reached.
            if (part.getContentId() != null && cid.equals(new String(part.getContentId()))) {
                return part;
            }
        }
        return null;
    }

    public PduPart getPartByContentLocation(String location) {
        for (PduPart part : mParts) {
            // Same first-match rule as the content id lookup; parts without a location are
            // skipped.
            if (part.getContentLocation() != null && location.equals(new String(part.getContentLocation()))) {
                return part;
            }
        }
        return null;
    }

    public PduPart getPartByName(String name) {
        for (PduPart part : mParts) {
            // Same first-match rule; parts with no name are skipped.
            if (part.getName() != null && name.equals(new String(part.getName()))) {
                return part;
            }
        }
        return null;
    }

    public PduPart getPartByFileName(String filename) {
        for (PduPart part : mParts) {
            // Same first-match rule; parts with no file name are skipped.
            if (part.getFilename() != null && filename.equals(new String(part.getFilename()))) {
                return part;
            }
        }
        return null;
    }
}
