package com.nordelor.android.text.style;

/**
 * A paragraph indent span whose Standard form may be made without an indent.
 */
public interface LeadingMarginSpan extends android.text.style.LeadingMarginSpan {

    class Standard extends android.text.style.LeadingMarginSpan.Standard implements LeadingMarginSpan {
        public Standard() {
            super(0);
        }

        public Standard(int first, int rest) {
            super(first, rest);
        }
    }
}
