/*
 * Stand-in for the statistics SDK's OptionBean (outside code): one upload option, a code and
 * a flag.
 */
package com.gau.go.gostaticsdk.beans;

public class OptionBean {

    /** Option code 0: upload at once; 3: the record is a special (real-time) one. */
    public static final int OPTION_INDEX_IMMEDIATELY_CARE_SWITCH = 0;
    public static final int OPTION_INDEX_ABTEST = 3;

    private final int mOptionIndex;
    private final boolean mValue;

    public OptionBean(int optionIndex, boolean value) {
        mOptionIndex = optionIndex;
        mValue = value;
    }

    public int getOptionIndex() {
        return mOptionIndex;
    }

    public boolean getValue() {
        return mValue;
    }
}
