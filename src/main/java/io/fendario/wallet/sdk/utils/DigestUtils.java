/*
 * Hashes a string with SHA-1 and returns the digest as lowercase hex; a stateless static helper.
 */
package io.fendario.wallet.sdk.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class DigestUtils {

    private DigestUtils() {
    }

    /**
     * @return the lowercase hex SHA-1 of the UTF-8 bytes
     */
    public static String sha1(String value) {
        try {
            // Fixing UTF-8 makes the hash of a given string independent of the device's default
            // charset.
            final byte[] digest = MessageDigest.getInstance("SHA-1").digest(value.getBytes(StandardCharsets.UTF_8));
            final StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x prints each byte as two unsigned digits, so byte -1 becomes "ff" and 10
                // becomes "0a"; a 20-byte digest always gives 40 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this is not expected to occur.
            throw new IllegalStateException(e);
        }
    }
}
