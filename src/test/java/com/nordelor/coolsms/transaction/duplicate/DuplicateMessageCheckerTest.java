/*
 * Checks DuplicateMessageChecker.isDuplicate, which remembers recent messages and returns true
 * when the same sender and text recur inside a time window. Each call passes an address, a body,
 * two times and a final int. The tests show that the same number in another format still matches,
 * that the window is about ten seconds when the last argument is 0 and longer when it is 1, and
 * that only five entries are remembered. The memory lasts across calls, so each test uses sender
 * numbers of its own.
 */
package com.nordelor.coolsms.transaction.duplicate;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nordelor.host.HostSetup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The window in which a received SMS counts as a copy of a recent one (SmsReceiverService). */
@RunWith(RobolectricTestRunner.class)
public class DuplicateMessageCheckerTest {

    /**
     * A fixed base time in milliseconds; the offsets below are in ms too, so T + 9000 is nine
     * seconds later.
     */
    private static final long T = 1_700_000_000_000L;

    @Before
    public void setUp() {
        HostSetup.install();
    }

    @Test
    public void sameSenderAndTextWithinTenSecondsIsACopyEvenInAnotherNumberFormat() {
        assertFalse(DuplicateMessageChecker.isDuplicate("+1 650-253-0001", "window a", T, T, 0));
        // Nine seconds later, in another number format, counts as a copy; at 30 s it no longer
        // does, and a new body is never a copy.
        assertTrue(DuplicateMessageChecker.isDuplicate("6502530001", "window a", T + 9000, T + 9000, 0));
        assertFalse(DuplicateMessageChecker.isDuplicate("6502530001", "window a", T + 30000, T + 30000, 0));
        assertFalse(DuplicateMessageChecker.isDuplicate("6502530001", "window b", T + 30500, T + 30500, 0));
    }

    @Test
    public void receivedAndSentKindsGetSixtySeconds() {
        assertFalse(DuplicateMessageChecker.isDuplicate("6502530002", "kinds", T, T, 0));
        // With 1 as the last argument, a 50 s gap still counts as a copy.
        assertTrue(DuplicateMessageChecker.isDuplicate("6502530002", "kinds", T + 50000, T + 50000, 1));
        // The copy took the record's place: the same kind again 20 s later is new.
        assertFalse(DuplicateMessageChecker.isDuplicate("6502530002", "kinds", T + 70000, T + 70000, 1));
    }

    @Test
    public void onlyTheLastFiveMessagesAreRemembered() {
        assertFalse(DuplicateMessageChecker.isDuplicate("6502530003", "first", T, T, 0));
        for (int i = 0; i < 5; i++) {
            DuplicateMessageChecker.isDuplicate("650253010" + i, "filler " + i, T, T, 0);
        }
        // Five other messages have pushed the first out, so repeating it one second later is new.
        assertFalse(DuplicateMessageChecker.isDuplicate("6502530003", "first", T + 1000, T + 1000, 0));
    }
}
