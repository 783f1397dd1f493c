package com.fenlador.commons;

import java.nio.ByteBuffer;

/**
 * Conversions between values and the byte arrays they are stored as.
 */
public class CommonUtils {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Upper-case hexadecimal, two digits a byte, as SQLite's X'…' literals take it.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF drops the sign extension, so byte -1 gives "FF" rather than a
            // negative index.
            chars[i * 2] = HEX[(bytes[i] & 0xFF) >>> 4];
            chars[i * 2 + 1] = HEX[bytes[i] & 0x0F];
        }
        return new String(chars);
    }

    public static byte[] toByteArray(long value) {
        // Eight bytes, big-endian, the order in which toLong reads them back.
        return ByteBuffer.allocate(8).putLong(value).array();
    }

    public static long toLong(byte[] bytes) {
        return ByteBuffer.wrap(bytes).getLong();
    }

    public static double toDouble(byte[] bytes) {
        return ByteBuffer.wrap(bytes).getDouble();
    }

    /**
     * Reverses String.getBytes(), with the same default charset.
     */
    public static String toString(byte[] bytes) {
        return new String(bytes);
    }
}
