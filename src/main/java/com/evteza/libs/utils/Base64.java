package com.evteza.libs.utils;

/**
 * Standard Base64 without line breaks, as pasted into JS string literals.
 */
public class Base64 {
    public static byte[] encode(byte[] data) {
        return android.util.Base64.encode(data, android.util.Base64.NO_WRAP);
    }

    /**
     * Never null: text that is not Base64 gives an empty array.
     */
    public static byte[] decode(String s) {
        try {
            return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
        } catch (Exception e) {
            return new byte[0];
        }
    }
}
