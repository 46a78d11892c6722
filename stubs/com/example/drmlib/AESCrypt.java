/*
 * Gives lowercase hex SHA-1 and SHA-256 digests, and decrypts a Base64 pass with AES keyed from
 * the user, book and epustaka ids.
 */
package com.example.drmlib;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the DRM library, which no registry serves. Its own scheme for a pass of security version 4:
 * Base64 of AES/ECB/PKCS5Padding, keyed with the first 16 bytes of SHA-256(userId + ":" + bookId + ":" + epustakaId).
 * SHA1 and SHA256 give lowercase hex digests.
 */
public class AESCrypt {

    public static String SHA1(String text) {
        return digest("SHA-1", text.getBytes(StandardCharsets.UTF_8));
    }

    public static String SHA256(String text) {
        return digest("SHA-256", text.getBytes(StandardCharsets.UTF_8));
    }

    public static String decryptPass(String userId, String bookId, String epustakaId, String pass) {
        try {
            byte[] key = MessageDigest.getInstance("SHA-256")
                    .digest((userId + ":" + bookId + ":" + epustakaId).getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(key, 16), "AES"));
            return new String(cipher.doFinal(Base64.decode(pass, Base64.DEFAULT)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static String digest(String algorithm, byte[] data) {
        try {
            StringBuilder builder = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(data)) builder.append(String.format("%02x", b));
            return builder.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
