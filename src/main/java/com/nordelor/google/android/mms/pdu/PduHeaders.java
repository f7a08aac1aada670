/*
 * Keeps one PDU's header fields in a single map keyed by WAP field number, with typed getters and
 * setters for each kind of value. Each getter checks the class of the stored object and returns a
 * default (0, -1 or null) when the field is absent or holds another kind, so a field set as one
 * kind reads as missing through another kind's getter. The reference setters reject null and
 * setOctet rejects negatives, but nothing checks which kind a given field should hold.
 * Address-like fields may hold a single EncodedStringValue or an array, and the getters convert
 * between the two forms.
 */
package com.nordelor.google.android.mms.pdu;

import com.nordelor.google.android.mms.InvalidHeaderValueException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The header fields of an MMS PDU (WAP-209 field numbers), kept by field number.
 * Values are Integer (octets), Long, byte[] (text strings), EncodedStringValue or
 * EncodedStringValue[].
 */
public class PduHeaders {
    /**
     * Field numbers run 0x81 to 0x9B without gaps and are used as map keys, so two headers that
     * shared a number would overwrite each other.
     */
    public static final int BCC = 0x81;
    public static final int CC = 0x82;
    public static final int CONTENT_LOCATION = 0x83;
    public static final int CONTENT_TYPE = 0x84;
    public static final int DATE = 0x85;
    public static final int DELIVERY_REPORT = 0x86;
    public static final int DELIVERY_TIME = 0x87;
    public static final int EXPIRY = 0x88;
    public static final int FROM = 0x89;
    public static final int MESSAGE_CLASS = 0x8A;
    public static final int MESSAGE_ID = 0x8B;
    public static final int MESSAGE_TYPE = 0x8C;
    public static final int MMS_VERSION = 0x8D;
    public static final int MESSAGE_SIZE = 0x8E;
    public static final int PRIORITY = 0x8F;
    public static final int READ_REPORT = 0x90;
    public static final int REPORT_ALLOWED = 0x91;
    public static final int RESPONSE_STATUS = 0x92;
    public static final int RESPONSE_TEXT = 0x93;
    public static final int SENDER_VISIBILITY = 0x94;
    public static final int STATUS = 0x95;
    public static final int SUBJECT = 0x96;
    public static final int TO = 0x97;
    public static final int TRANSACTION_ID = 0x98;
    public static final int RETRIEVE_STATUS = 0x99;
    public static final int RETRIEVE_TEXT = 0x9A;
    public static final int READ_STATUS = 0x9B;
    public static final int CONTENT_CLASS = 0xBA;

    /**
     * Values of the MESSAGE_TYPE octet; the persister loads a body only for send-req (0x80) and
     * retrieve-conf (0x84).
     */
    public static final int MESSAGE_TYPE_SEND_REQ = 0x80;
    public static final int MESSAGE_TYPE_SEND_CONF = 0x81;
    public static final int MESSAGE_TYPE_NOTIFICATION_IND = 0x82;
    public static final int MESSAGE_TYPE_NOTIFYRESP_IND = 0x83;
    public static final int MESSAGE_TYPE_RETRIEVE_CONF = 0x84;
    public static final int MESSAGE_TYPE_ACKNOWLEDGE_IND = 0x85;
    public static final int MESSAGE_TYPE_DELIVERY_IND = 0x86;
    public static final int MESSAGE_TYPE_READ_REC_IND = 0x87;
    public static final int MESSAGE_TYPE_READ_ORIG_IND = 0x88;

    /**
     * Boolean octet values, such as those of DELIVERY_REPORT and READ_REPORT.
     */
    public static final int VALUE_YES = 0x80;
    public static final int VALUE_NO = 0x81;

    /**
     * The major version sits in the high nibble and the minor in the low one, so 1.2 is (1 << 4) |
     * 2 = 0x12 = 18.
     */
    public static final int MMS_VERSION_1_0 = (1 << 4) | 0;
    public static final int MMS_VERSION_1_1 = (1 << 4) | 1;
    public static final int MMS_VERSION_1_2 = (1 << 4) | 2;
    public static final int MMS_VERSION_1_3 = (1 << 4) | 3;
    public static final int CURRENT_MMS_VERSION = MMS_VERSION_1_2;

    public static final String FROM_INSERT_ADDRESS_TOKEN_STR = "insert-address-token";

    public static final int STATUS_EXPIRED = 0x80;
    public static final int STATUS_RETRIEVED = 0x81;
    public static final int STATUS_REJECTED = 0x82;
    public static final int STATUS_DEFERRED = 0x83;
    public static final int STATUS_UNRECOGNIZED = 0x84;

    public static final String MESSAGE_CLASS_PERSONAL_STR = "personal";

    public static final int PRIORITY_LOW = 0x80;
    public static final int PRIORITY_NORMAL = 0x81;
    public static final int PRIORITY_HIGH = 0x82;

    /**
     * A status at or above 0xC0 is a transient failure and one at or above 0xE0 is a permanent
     * failure; 0x80 means OK.
     */
    public static final int RESPONSE_STATUS_OK = 0x80;
    public static final int RESPONSE_STATUS_ERROR_TRANSIENT_FAILURE = 0xC0;
    public static final int RESPONSE_STATUS_ERROR_PERMANENT_FAILURE = 0xE0;
    public static final int RETRIEVE_STATUS_OK = 0x80;
    public static final int RETRIEVE_STATUS_ERROR_TRANSIENT_FAILURE = 0xC0;
    public static final int RETRIEVE_STATUS_ERROR_PERMANENT_FAILURE = 0xE0;

    public static final int READ_STATUS_READ = 0x80;
    public static final int READ_STATUS__DELETED_WITHOUT_BEING_READ = 0x81;

    /**
     * Holds a single value per field number, so setting a field again replaces the previous value
     * whatever its kind.
     */
    private final HashMap<Integer, Object> mHeaderMap = new HashMap<Integer, Object>();

    public PduHeaders() {
    }

    /** Every header, by field number (the live map). */
    public Map<Integer, Object> getHeaderMap() {
        // Callers that write to this map directly bypass the setters' null and negative checks.
        return mHeaderMap;
    }

    /**
     * Returns 0 both for an absent field and for a field holding a non-Integer value, so callers
     * cannot tell the two cases apart.
     */
    public int getOctet(int field) {
        Object value = mHeaderMap.get(field);
        return value instanceof Integer ? (Integer) value : 0;
    }

    /**
     * Only negatives are rejected; any non-negative int, such as 300, is stored even though it
     * does not fit in one octet.
     */
    public void setOctet(int value, int field) throws InvalidHeaderValueException {
        if (value < 0) {
            throw new InvalidHeaderValueException("Invalid octet value " + value + " for field " + field);
        }
        mHeaderMap.put(field, value);
    }

    /**
     * Returns null unless the field holds a byte[], for example when it holds an
     * EncodedStringValue.
     */
    public byte[] getTextString(int field) {
        Object value = mHeaderMap.get(field);
        return value instanceof byte[] ? (byte[]) value : null;
    }

    public void setTextString(byte[] value, int field) {
        if (value == null) {
            throw new NullPointerException();
        }
        mHeaderMap.put(field, value);
    }

    /**
     * When the field holds an array, only its first element is returned; an empty array gives
     * null.
     */
    public EncodedStringValue getEncodedStringValue(int field) {
        Object value = mHeaderMap.get(field);
        if (value instanceof EncodedStringValue[]) {
            EncodedStringValue[] values = (EncodedStringValue[]) value;
            return values.length > 0 ? values[0] : null;
        }
        return value instanceof EncodedStringValue ? (EncodedStringValue) value : null;
    }

    /**
     * Wraps a single stored value in a new one-element array; an existing array is returned as is,
     * not copied.
     */
    public EncodedStringValue[] getEncodedStringValues(int field) {
        Object value = mHeaderMap.get(field);
        if (value instanceof EncodedStringValue) {
            return new EncodedStringValue[] {(EncodedStringValue) value};
        }
        return value instanceof EncodedStringValue[] ? (EncodedStringValue[]) value : null;
    }

    public void setEncodedStringValue(EncodedStringValue value, int field) {
        if (value == null) {
            throw new NullPointerException();
        }
        mHeaderMap.put(field, value);
    }

    public void setEncodedStringValues(EncodedStringValue[] value, int field) {
        if (value == null) {
            throw new NullPointerException();
        }
        mHeaderMap.put(field, value);
    }

    /**
     * Rebuilds the array on every call, so appending k values costs O(k²) copying. A lone
     * EncodedStringValue already present becomes the first element, e.g. TO = a, then append b,
     * gives TO = [a, b].
     */
    public void appendEncodedStringValue(EncodedStringValue value, int field) {
        if (value == null) {
            throw new NullPointerException();
        }
        ArrayList<EncodedStringValue> list = new ArrayList<EncodedStringValue>();
        EncodedStringValue[] old = getEncodedStringValues(field);
        if (old != null) {
            for (EncodedStringValue v : old) {
                list.add(v);
            }
        }
        list.add(value);
        mHeaderMap.put(field, list.toArray(new EncodedStringValue[list.size()]));
    }

    /**
     * Returns -1 when the field is absent or not a Long, so a stored value of -1 cannot be told
     * apart from a missing field.
     */
    public long getLongInteger(int field) {
        Object value = mHeaderMap.get(field);
        return value instanceof Long ? (Long) value : -1;
    }

    public void setLongInteger(long value, int field) {
        mHeaderMap.put(field, value);
    }
}
