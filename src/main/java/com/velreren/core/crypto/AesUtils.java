/*
 * Encrypts and decrypts short strings with a fixed key derived from a constant seed.
 */
package com.velreren.core.crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5 text encryption for the stored device ids, Base64 text out. Both return "" on
 * any failure.
 */
public final class AesUtils {
    private static final String SEED = "org.velreren.context.device.ids";

    private AesUtils() {
    }

    public static String encrypt(String plain) {
        try {
            // NO_WRAP keeps the Base64 text on one line; a null input fails and gives "".
            return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(plain.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    public static String decrypt(String encrypted) {
        try {
            // Input not produced by encrypt usually fails on padding and yields "", the same as an
            // empty plaintext would.
            return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(encrypted, Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    private static Cipher cipher(int mode) throws Exception {
        // One SHA-256 digest gives 32 bytes: the first 16 are the AES-128 key and the last 16 the
        // IV. Every call therefore uses the same key and IV, and equal inputs encrypt to equal
        // outputs.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(SEED.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(digest, 0, 16, "AES"), new IvParameterSpec(digest, 16, 16));
        return cipher;
    }
}
