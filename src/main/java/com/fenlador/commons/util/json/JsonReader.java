/*
 * Wraps android.util.JsonReader behind the project's own type, so that JsonReaderCache can
 * override each read call while the platform reader still does the parsing.
 */
package com.fenlador.commons.util.json;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;

/**
 * Hands every call on to android.util.JsonReader.
 */
public class JsonReader implements Closeable {
    private final android.util.JsonReader _reader;

    public JsonReader(Reader in) {
        _reader = new android.util.JsonReader(in);
    }

    public JsonToken peek() throws IOException {
        // Maps the platform token onto the project's enum by name, so JsonToken must keep the same
        // constant names.
        return JsonToken.valueOf(_reader.peek().name());
    }

    public void beginObject() throws IOException {
        _reader.beginObject();
    }

    public void endObject() throws IOException {
        _reader.endObject();
    }

    public void beginArray() throws IOException {
        _reader.beginArray();
    }

    public void endArray() throws IOException {
        _reader.endArray();
    }

    /**
     * True while the current array or object has another element, which makes it the loop
     * condition for walking a container.
     */
    public boolean hasNext() throws IOException {
        return _reader.hasNext();
    }

    public String nextName() throws IOException {
        return _reader.nextName();
    }

    public String nextString() throws IOException {
        return _reader.nextString();
    }

    public boolean nextBoolean() throws IOException {
        return _reader.nextBoolean();
    }

    /**
     * There is no nextLong or nextDouble; numbers too wide for int can be read as text with
     * nextString.
     */
    public int nextInt() throws IOException {
        return _reader.nextInt();
    }

    public void nextNull() throws IOException {
        _reader.nextNull();
    }

    /**
     * Skips the whole next value, nested arrays and objects included.
     */
    public void skipValue() throws IOException {
        _reader.skipValue();
    }

    @Override
    public void close() throws IOException {
        _reader.close();
    }
}
