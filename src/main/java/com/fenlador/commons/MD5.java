package com.fenlador.commons;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
    /**
     * Lower-case hexadecimal MD5 digest of the UTF-8 bytes of s.
     */
    public static String md5(String s) {
        try {
            // bytesToHex gives upper case, which is lowered here; the 16-byte digest yields 32
            // characters.
            return CommonUtils.bytesToHex(MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))).toLowerCase();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
