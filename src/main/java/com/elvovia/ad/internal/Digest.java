/*
 * Hashes a string to 40 lower-case hex SHA-1 characters, usable as a file name.
 */
package com.elvovia.ad.internal;

import androidx.annotation.NonNull;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stable, file-name-safe digest of a string: SHA-1 in lower-case hex.
 */
public final class Digest {
    @NonNull
    public static String hash(@NonNull String text) {
        try {
            // UTF-8 keeps the hash independent of the platform charset.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Masking with 0xff stops negative bytes from sign-extending, so each byte prints
                // as exactly two hex digits.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
