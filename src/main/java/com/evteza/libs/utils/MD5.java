/*
 * Hashes text with MD5 and returns it as lowercase hex.
 */
package com.evteza.libs.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class MD5 {
    /**
     * The 32 lowercase hex digits of the MD5 of the text's UTF-8 bytes.
     */
    public static String toMD5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff prints each byte as 00 to ff, so byte -1 gives "ff" rather
                // than a sign-extended value.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // Every Java platform is required to support MD5, so this turns the checked exception
            // into an unchecked one.
            throw new IllegalStateException(e);
        }
    }
}
