/*
 * Checks that a hash made from a PIN matches only that PIN, that a null PIN matches nothing, and
 * that hashing null gives null rather than failing.
 */
package com.nordelor.coolsms.ui.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The private box PIN check rests on these hashes. */
public class PasswordHasherTest {

    @Test
    public void onlyTheSamePinMatchesItsHash() {
        byte[] stored = PasswordHasher.hash("1234");
        assertTrue(PasswordHasher.matches("1234", stored));
        assertFalse(PasswordHasher.matches("1235", stored));
        assertFalse(PasswordHasher.matches(null, stored));
        assertNull(PasswordHasher.hash(null));
    }
}
