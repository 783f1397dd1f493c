/*
 * Turns slices of a char array into Strings through a fixed 512-slot cache indexed by a mixed
 * hash. Each slot holds one String, so a repeated slice returns the same instance, while a
 * different slice landing on the same slot replaces it.
 */
package com.fenlador.commons.util;

public final class StringPool {

    private final String[] pool = new String[512];

    public String get(char[] array, int start, int length) {
        // Hash of the characters, then mixed so that the bits spread over the pool index.
        int hash = 0;
        for (int i = start; i < start + length; i++) {
            hash = 31 * hash + array[i];
        }
        hash ^= (hash >>> 20) ^ (hash >>> 12);
        hash ^= (hash >>> 7) ^ (hash >>> 4);
        // The mask keeps the index in range because 512 is a power of two; for example, hash 1000
        // gives 1000 & 511 = 488.
        int index = hash & (pool.length - 1);
        String pooled = pool[index];

		if (pooled == null || !contentEquals(pooled, array, start, length)) {
			String result = new String(array, start, length);
			pool[index] = result;
			return result;
		}
        return pooled;
    }

    private static boolean contentEquals(String constant, char[] chars, int start, int length) {
        if (constant.length() != length) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            if (chars[start + i] != constant.charAt(i)) {
                return false;
            }
        }
        return true;
    }
}
