/*
 * Returns an identifier that is created once, then read back from the file INSTALLATION in the
 * given folder, so later calls get the same value.
 */
package com.fenlador.commons;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * Identifier made once per installation and kept in the file INSTALLATION of a folder.
 */
public class Installation {
    private static final String INSTALLATION = "INSTALLATION";

    public static synchronized String id(String dir) {
        File installation = new File(dir, INSTALLATION);
        try {
            // The first call writes a random UUID; later calls skip this and read the whole file
            // back, here the 36-character UUID text.
            if (!installation.exists()) {
                FileOutputStream out = new FileOutputStream(installation);
                out.write(UUID.randomUUID().toString().getBytes("UTF-8"));
                out.close();
            }
            RandomAccessFile f = new RandomAccessFile(installation, "r");
            byte[] bytes = new byte[(int) f.length()];
            f.readFully(bytes);
            f.close();
            return new String(bytes, "UTF-8");
        } catch (IOException e) {
            // I/O failures surface as unchecked exceptions, so the caller gets no identifier and
            // no fallback.
            throw new RuntimeException(e);
        }
    }
}
