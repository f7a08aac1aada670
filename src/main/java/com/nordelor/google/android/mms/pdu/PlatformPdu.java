/*
 * Lets the framework's MMS parser and composer do the binary work while callers keep this
 * package's PDU types. Headers cross over through the framework's private header map, which is
 * reached by reflection on two cached fields. parse copies that map and any parsed body into new
 * objects here. make fills a fresh framework map, rebuilds the body part by part and calls a
 * non-public constructor before composing. Address lists are arrays here and lists there, and
 * failures end in a logged null.
 */
package com.nordelor.google.android.mms.pdu;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import com.nordelor.coolsms.util.Loger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands the WAP binary encoding and decoding on to the platform's own MMS PDU codec
 * (com.google.android.mms.pdu, present in the framework) and converts between its PDU
 * objects and this library's.
 */
final class PlatformPdu {
    /**
     * Filled together by mapOf on first use, so a set sMapField means sHeadersField is set too.
     */
    private static Field sHeadersField;
    private static Field sMapField;

    private PlatformPdu() {
    }

    /**
     * Returns the framework PDU's own header map rather than a copy. The first call looks up and
     * opens both private fields; a lookup failure throws into the caller's catch.
     */
    @SuppressWarnings("unchecked")
    private static Map<Integer, Object> mapOf(com.google.android.mms.pdu.GenericPdu pdu) throws Exception {
        if (sHeadersField == null) {
            sHeadersField = com.google.android.mms.pdu.GenericPdu.class.getDeclaredField("mPduHeaders");
            sHeadersField.setAccessible(true);
            sMapField = com.google.android.mms.pdu.PduHeaders.class.getDeclaredField("mHeaderMap");
            sMapField.setAccessible(true);
        }
        return (Map<Integer, Object>) sMapField.get(sHeadersField.get(pdu));
    }

    /**
     * Writes entries straight into the new framework map, so its typed setters are not called.
     * Strings are converted one by one, address arrays become lists, and other values such as
     * numbers are stored as they are.
     */
    @SuppressWarnings("unchecked")
    private static com.google.android.mms.pdu.PduHeaders platformHeaders(PduHeaders headers) throws Exception {
        com.google.android.mms.pdu.PduHeaders result = new com.google.android.mms.pdu.PduHeaders();
        // When make runs before any parse, sMapField is still null; reading an empty framework
        // PDU's map through mapOf fills the cache.
        if (sMapField == null) {
            mapOf(new com.google.android.mms.pdu.GenericPdu());
        }
        HashMap<Integer, Object> map = (HashMap<Integer, Object>) sMapField.get(result);
        for (Map.Entry<Integer, Object> e : headers.getHeaderMap().entrySet()) {
            Object v = e.getValue();
            if (v instanceof EncodedStringValue) {
                v = toPlatform((EncodedStringValue) v);
            } else if (v instanceof EncodedStringValue[]) {
                // The platform keeps multi-valued address headers as a list.
                ArrayList<com.google.android.mms.pdu.EncodedStringValue> out =
                        new ArrayList<com.google.android.mms.pdu.EncodedStringValue>();
                // Order is kept: an array {a, b} becomes the list [a', b'], and parse turns it
                // back into a two-element array.
                for (EncodedStringValue value : (EncodedStringValue[]) v) {
                    out.add(toPlatform(value));
                }
                v = out;
            }
            map.put(e.getKey(), v);
        }
        return result;
    }

    private static com.google.android.mms.pdu.EncodedStringValue toPlatform(EncodedStringValue v) {
        return new com.google.android.mms.pdu.EncodedStringValue(v.getCharacterSet(), v.getTextString());
    }

    private static EncodedStringValue fromPlatform(com.google.android.mms.pdu.EncodedStringValue v) {
        return new EncodedStringValue(v.getCharacterSet(), v.getTextString());
    }

    /** Decodes a PDU; null when it cannot be parsed. */
    static GenericPdu parse(byte[] data) {
        // Every Exception, from parsing, reflection or conversion, is caught below, so the caller
        // gets a result or null.
        try {
            com.google.android.mms.pdu.GenericPdu pdu =
                    new com.google.android.mms.pdu.PduParser(data, true).parse();
            if (pdu == null) {
                return null;
            }
            PduHeaders headers = new PduHeaders();
            for (Map.Entry<Integer, Object> e : mapOf(pdu).entrySet()) {
                Object v = e.getValue();
                if (v instanceof com.google.android.mms.pdu.EncodedStringValue) {
                    v = fromPlatform((com.google.android.mms.pdu.EncodedStringValue) v);
                } else if (v instanceof List) {
                    List<?> values = (List<?>) v;
                    EncodedStringValue[] out = new EncodedStringValue[values.size()];
                    for (int i = 0; i < out.length; i++) {
                        out[i] = fromPlatform((com.google.android.mms.pdu.EncodedStringValue) values.get(i));
                    }
                    v = out;
                }
                headers.getHeaderMap().put(e.getKey(), v);
            }
            PduBody body = null;
            // Only multimedia messages carry a body; for other types, or a null parsed body,
            // GenericPdu.create receives null.
            if (pdu instanceof com.google.android.mms.pdu.MultimediaMessagePdu) {
                com.google.android.mms.pdu.PduBody pb = ((com.google.android.mms.pdu.MultimediaMessagePdu) pdu).getBody();
                if (pb != null) {
                    body = new PduBody();
                    for (int i = 0; i < pb.getPartsNum(); i++) {
                        body.addPart(fromPlatform(pb.getPart(i)));
                    }
                }
            }
            return GenericPdu.create(headers, body);
        } catch (Exception e) {
            Loger.e("PlatformPdu", "cannot parse PDU", e);
            return null;
        }
    }

    /**
     * Copies every field, nulls included, so unset values stay unset.
     */
    private static PduPart fromPlatform(com.google.android.mms.pdu.PduPart p) {
        PduPart part = new PduPart();
        part.setData(p.getData());
        part.setDataUri(p.getDataUri());
        part.setCharset(p.getCharset());
        part.setContentId(p.getContentId());
        part.setContentLocation(p.getContentLocation());
        part.setContentDisposition(p.getContentDisposition());
        part.setContentType(p.getContentType());
        part.setContentTransferEncoding(p.getContentTransferEncoding());
        part.setName(p.getName());
        part.setFilename(p.getFilename());
        return part;
    }

    /**
     * Copies a field only when it is set, so null never reaches a framework setter and unset
     * fields keep the new part's defaults; the int charset is always copied.
     */
    private static com.google.android.mms.pdu.PduPart toPlatform(PduPart p) {
        com.google.android.mms.pdu.PduPart part = new com.google.android.mms.pdu.PduPart();
        if (p.getData() != null) {
            part.setData(p.getData());
        }
        if (p.getDataUri() != null) {
            part.setDataUri(p.getDataUri());
        }
        part.setCharset(p.getCharset());
        if (p.getContentId() != null) {
            part.setContentId(p.getContentId());
        }
        if (p.getContentLocation() != null) {
            part.setContentLocation(p.getContentLocation());
        }
        if (p.getContentDisposition() != null) {
            part.setContentDisposition(p.getContentDisposition());
        }
        if (p.getContentType() != null) {
            part.setContentType(p.getContentType());
        }
        if (p.getContentTransferEncoding() != null) {
            part.setContentTransferEncoding(p.getContentTransferEncoding());
        }
        if (p.getName() != null) {
            part.setName(p.getName());
        }
        if (p.getFilename() != null) {
            part.setFilename(p.getFilename());
        }
        return part;
    }

    /** Encodes a PDU; null when it cannot be encoded. Part data behind URIs is read with the context. */
    static byte[] make(Context context, GenericPdu pdu) {
        try {
            // Headers are converted first. The type then picks the framework class: only send
            // requests, notify responses, acknowledgements and read reports are encoded, and any
            // other type returns null.
            com.google.android.mms.pdu.PduHeaders headers = platformHeaders(pdu.getPduHeaders());
            Class<?> type;
            switch (pdu.getMessageType()) {
                case PduHeaders.MESSAGE_TYPE_SEND_REQ:
                    type = com.google.android.mms.pdu.SendReq.class;
                    break;
                case PduHeaders.MESSAGE_TYPE_NOTIFYRESP_IND:
                    type = com.google.android.mms.pdu.NotifyRespInd.class;
                    break;
                case PduHeaders.MESSAGE_TYPE_ACKNOWLEDGE_IND:
                    type = com.google.android.mms.pdu.AcknowledgeInd.class;
                    break;
                case PduHeaders.MESSAGE_TYPE_READ_REC_IND:
                    type = com.google.android.mms.pdu.ReadRecInd.class;
                    break;
                default:
                    return null;
            }
            com.google.android.mms.pdu.GenericPdu out;
            // The constructor shape follows this library's class, not the type header. A
            // multimedia PDU needs a (headers, body) constructor and any other needs a (headers)
            // one; a missing match throws NoSuchMethodException and ends in null. A null body here
            // still passes an empty framework body.
            if (pdu instanceof MultimediaMessagePdu) {
                com.google.android.mms.pdu.PduBody body = new com.google.android.mms.pdu.PduBody();
                PduBody ours = ((MultimediaMessagePdu) pdu).getBody();
                if (ours != null) {
                    for (int i = 0; i < ours.getPartsNum(); i++) {
                        body.addPart(toPlatform(ours.getPart(i)));
                    }
                }
                // getDeclaredConstructor also finds non-public constructors, which setAccessible
                // opens for this call.
                Constructor<?> c = type.getDeclaredConstructor(com.google.android.mms.pdu.PduHeaders.class,
                        com.google.android.mms.pdu.PduBody.class);
                c.setAccessible(true);
                out = (com.google.android.mms.pdu.GenericPdu) c.newInstance(headers, body);
            } else {
                Constructor<?> c = type.getDeclaredConstructor(com.google.android.mms.pdu.PduHeaders.class);
                c.setAccessible(true);
                out = (com.google.android.mms.pdu.GenericPdu) c.newInstance(headers);
            }
            return new com.google.android.mms.pdu.PduComposer(context, out).make();
        } catch (Exception e) {
            Loger.e("PlatformPdu", "cannot encode PDU", e);
            return null;
        }
    }
}
