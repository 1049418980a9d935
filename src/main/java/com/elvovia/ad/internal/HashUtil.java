/*
 * Turns any text into a fixed-length hex string by running SHA-256 over its UTF-8 bytes.
 */
package com.elvovia.ad.internal;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashes strings into lowercase hex SHA-256 digests.
 */
public final class HashUtil {
    private HashUtil() {
    }

    /**
     * Returns null when the platform has no SHA-256.
     */
    public static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(Charset.forName("UTF-8")));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff makes the signed byte 0 to 255, so byte -1 prints as ff; the
                // 32-byte digest always gives 64 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}
