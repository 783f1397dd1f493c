/*
 * Wraps android.util.JsonWriter with chainable methods that each return this, so a document can be
 * written as beginObject().name(...).value(...).endObject().
 */
package com.fenlador.commons.util.json;

import java.io.Closeable;
import java.io.IOException;
import java.io.Writer;

/**
 * Hands every call on to android.util.JsonWriter.
 */
public class JsonWriter implements Closeable {
    private final android.util.JsonWriter _writer;

    public JsonWriter(Writer out) {
        _writer = new android.util.JsonWriter(out);
    }

    public JsonWriter beginObject() throws IOException {
        _writer.beginObject();
        return this;
    }

    public JsonWriter endObject() throws IOException {
        _writer.endObject();
        return this;
    }

    public JsonWriter name(String name) throws IOException {
        _writer.name(name);
        return this;
    }

    public JsonWriter value(String value) throws IOException {
        _writer.value(value);
        return this;
    }

    /**
     * An int argument widens to this long overload; only boxed numbers such as a BigDecimal take
     * the Number overload.
     */
    public JsonWriter value(long value) throws IOException {
        _writer.value(value);
        return this;
    }

    public JsonWriter value(Number value) throws IOException {
        _writer.value(value);
        return this;
    }

    @Override
    public void close() throws IOException {
        // Closing the platform writer also closes the Writer given to the constructor.
        _writer.close();
    }
}
