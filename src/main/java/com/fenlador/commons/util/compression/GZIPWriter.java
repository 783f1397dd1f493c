package com.fenlador.commons.util.compression;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.zip.GZIPOutputStream;

/**
 * Writes text gzipped, in UTF-8; the gzip trailer is written on close.
 */
public class GZIPWriter extends OutputStreamWriter {
    public GZIPWriter(OutputStream out) throws IOException {
        // Closing this writer writes the gzip trailer and closes out as well.
        super(new GZIPOutputStream(out), "UTF-8");
    }
}
