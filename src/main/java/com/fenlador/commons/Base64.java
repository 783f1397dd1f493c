package com.fenlador.commons;

/**
 * Base64 on one line, as sent in request headers and form values.
 */
public class Base64 {
    public static String encodeBytes(byte[] source) {
        // NO_WRAP leaves out line breaks, which would split a header value.
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }
}
