package com.synolix.boxiptv.encryption;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the credentials kept in the database (username, password and server of each profile)
 * with AES-GCM under the app's own key. The text stored is Base64 of a random 12-byte IV followed
 * by the ciphertext and its tag.
 */
public class Encrypt {

    private static final byte[] KEY = {
            (byte) 0x7c, (byte) 0x86, (byte) 0x6f, (byte) 0x37, (byte) 0x8a, (byte) 0x19, (byte) 0x8d, (byte) 0x75,
            (byte) 0x0C, (byte) 0x82, (byte) 0x62, (byte) 0xd8, (byte) 0x42, (byte) 0xf8, (byte) 0x00, (byte) 0xb1
    };
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    public static String encrypt(String text) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh random IV on every call, since GCM must never reuse an IV under the same
            // key; the same text therefore encrypts differently each time.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new GCMParameterSpec(TAG_BITS, iv));
            byte[] sealed = cipher.doFinal(text.getBytes("UTF-8"));
            // For a 5-byte password: 12 IV bytes + 5 ciphertext bytes + 16 tag bytes = 33 bytes,
            // which Base64 turns into 44 characters.
            byte[] out = new byte[IV_LENGTH + sealed.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
            // NO_WRAP keeps the text on one line; decrypt reads it with the same flag.
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            throw new IllegalStateException("AES-GCM not available", e);
        }
    }

    /**
     * Text that is not this class's ciphertext (ids and profile names are logged through here)
     * comes back as given, "" for null; this never throws.
     */
    public static String decrypt(String text) {
        if (text == null) {
            return "";
        }
        try {
            byte[] in = Base64.decode(text, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The first 12 decoded bytes are the IV; everything after them is ciphertext plus tag.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new GCMParameterSpec(TAG_BITS, in, 0, IV_LENGTH));
            return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }
}
