/*
 * Static helpers with no shared state: digest text to lowercase hex, cut a slice of that hex, or
 * turn a server pass back into plain text with a key derived from the user and book ids.
 */
package mam.reader.ilibrary.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Digests and the pass of the book files.
 * encrypt gives the lowercase hex digest of the text (or a part of it).
 * decrypt reads a pass of security version 3: Base64 of AES/ECB/PKCS5Padding, keyed with the first 16 bytes
 * of SHA-256(userId + ":" + bookId).
 */
public class Sha512 {

    public static String encrypt(String algorithm, String text) {
        try {
            byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            // %02x keeps leading zeros and prints a negative byte unsigned, -1 as ff, so SHA-1
            // gives 40 chars and SHA-256 gives 64.
            for (byte b : digest) builder.append(String.format("%02x", b));
            return builder.toString();
        } catch (GeneralSecurityException e) {
            // An unknown algorithm name surfaces as an unchecked IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
    }

    public static String encrypt(String algorithm, String text, int start, int end) {
        // Indexes into the hex text: for SHA-1, (5, 33) keeps 28 chars; an end past the length
        // throws.
        return encrypt(algorithm, text).substring(start, end);
    }

    public static String decrypt(int userId, long bookId, String pass) {
        try {
            byte[] key = MessageDigest.getInstance("SHA-256").digest((userId + ":" + bookId).getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            // The 32-byte SHA-256 digest is cut to 16 bytes, an AES-128 key; user 7 and book 42
            // hash the text 7:42.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(key, 16), "AES"));
            return new String(cipher.doFinal(Base64.decode(pass, Base64.DEFAULT)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            // A wrong key almost always fails the padding check and arrives here as an
            // IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
    }
}
