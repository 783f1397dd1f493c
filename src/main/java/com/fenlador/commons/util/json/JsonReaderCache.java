/*
 * Parses JSON through the platform reader and, when a writer is given, re-emits each token it
 * consumes through an android.util.JsonWriter, so the copy follows exactly what was read. Each
 * override reads first and writes second, so a read that throws writes nothing. Without a writer
 * it behaves like the plain JsonReader. close closes the reader and then the raw Writer.
 */
package com.fenlador.commons.util.json;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.math.BigDecimal;

/**
 * A JsonReader that copies what it reads, skipped values included, into a writer, so that a
 * document is cached while it is parsed. Closing it closes both.
 */
public class JsonReaderCache extends JsonReader {
    private final Writer _out;
    private final android.util.JsonWriter _writer;

    public JsonReaderCache(Reader in) {
        // With no writer nothing is copied, and skipValue falls back to the platform skip.
        this(in, null);
    }

    public JsonReaderCache(Reader in, Writer out) {
        super(in);
        _out = out;
        // The JsonWriter wraps the raw writer, which is also kept in _out so that close can reach
        // it.
        _writer = out != null ? new android.util.JsonWriter(out) : null;
    }

    @Override
    public void beginObject() throws IOException {
        super.beginObject();
        if (_writer != null) _writer.beginObject();
    }

    @Override
    public void endObject() throws IOException {
        super.endObject();
        if (_writer != null) _writer.endObject();
    }

    @Override
    public void beginArray() throws IOException {
        super.beginArray();
        if (_writer != null) _writer.beginArray();
    }

    @Override
    public void endArray() throws IOException {
        super.endArray();
        if (_writer != null) _writer.endArray();
    }

    @Override
    public String nextName() throws IOException {
        String name = super.nextName();
        if (_writer != null) _writer.name(name);
        return name;
    }

    @Override
    public String nextString() throws IOException {
        String value = super.nextString();
        if (_writer != null) _writer.value(value);
        return value;
    }

    @Override
    public boolean nextBoolean() throws IOException {
        boolean value = super.nextBoolean();
        if (_writer != null) _writer.value(value);
        return value;
    }

    @Override
    public int nextInt() throws IOException {
        int value = super.nextInt();
        if (_writer != null) _writer.value(value);
        return value;
    }

    @Override
    public void nextNull() throws IOException {
        super.nextNull();
        if (_writer != null) _writer.nullValue();
    }

    /**
     * Without a writer the value is skipped; with one it is read token by token and copied.
     */
    @Override
    public void skipValue() throws IOException {
        if (_writer == null) {
            super.skipValue();
            return;
        }
        // Each case calls this class's own read methods so the token also reaches the writer, and
        // nested containers recurse through skipValue.
        switch (peek()) {
            case BEGIN_ARRAY:
                beginArray();
                while (hasNext()) skipValue();
                endArray();
                break;
            case BEGIN_OBJECT:
                beginObject();
                while (hasNext()) {
                    nextName();
                    skipValue();
                }
                endObject();
                break;
            case NUMBER:
                // The number is read as text and written as a BigDecimal, so its digits pass
                // through unchanged: 12.50 stays 12.50 instead of becoming a double.
                _writer.value(new BigDecimal(super.nextString()));
                break;
            case BOOLEAN:
                nextBoolean();
                break;
            case NULL:
                nextNull();
                break;
            default:
                // Strings land here; names never do, because the BEGIN_OBJECT loop consumes them.
                nextString();
                break;
        }
    }

    @Override
    public void close() throws IOException {
        super.close();
        // Closes the raw writer given to the constructor, if there was one.
        if (_out != null) _out.close();
    }
}
