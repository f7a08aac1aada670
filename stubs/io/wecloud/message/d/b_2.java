/*
 * Stand-in for the push SDK's error code class (outside code, obfuscated name kept as the app
 * imports it).
 */
package io.wecloud.message.d;

public class b_2 {

    private final int mCode;
    private final String mMessage;

    public b_2(int code, String message) {
        mCode = code;
        mMessage = message;
    }

    public int getCode() {
        return mCode;
    }

    public String getMessage() {
        return mMessage;
    }

    @Override
    public String toString() {
        return "error " + mCode + ": " + mMessage;
    }
}
