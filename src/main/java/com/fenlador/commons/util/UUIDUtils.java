/*
 * Converts a UUID to and from 16 big-endian bytes, most significant long first, so
 * fromByteArray(toByteArray(u)) equals u.
 */
package com.fenlador.commons.util;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * A UUID as its 16 bytes, most significant first.
 */
public class UUIDUtils {
    public static byte[] toByteArray(UUID uuid) {
        return ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
    }

    public static UUID fromByteArray(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        return new UUID(buffer.getLong(), buffer.getLong());
    }
}
