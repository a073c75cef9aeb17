package com.synolix.boxiptv.encryption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The profiles' credentials are stored encrypted and decrypted for every request URL. */
@RunWith(RobolectricTestRunner.class)
public class EncryptTest {

    @Test
    public void roundTripHidesTheText() {
        String sealed = Encrypt.encrypt("demo1234");
        // The ciphertext must not contain the plain credential, since the profiles keep only the
        // encrypted form.
        assertFalse(sealed.contains("demo1234"));
        assertEquals("demo1234", Encrypt.decrypt(sealed));
    }

    /** UsersHistoryActivity logs decrypt of an id and a profile name, which are not ciphertext. */
    @Test
    public void plainInputDoesNotThrow() {
        // Input that is not ciphertext comes back unchanged instead of throwing.
        assertEquals("1", Encrypt.decrypt("1"));
        assertEquals("Home", Encrypt.decrypt("Home"));
    }
}
