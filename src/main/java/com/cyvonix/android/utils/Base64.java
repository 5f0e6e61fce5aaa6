package com.cyvonix.android.utils;

/**
 * Base64 without line breaks. Decoding skips characters outside the alphabet, such as line breaks.
 */
public class Base64 {

    public static byte[] encodeBase64(byte[] data) {
        return java.util.Base64.getEncoder().encode(data);
    }

    public static byte[] decodeBase64(String data) {
        return java.util.Base64.getMimeDecoder().decode(data);
    }
}
