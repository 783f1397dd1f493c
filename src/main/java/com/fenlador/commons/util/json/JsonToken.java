package com.fenlador.commons.util.json;

/**
 * The tokens of android.util.JsonToken, under the same names.
 */
public enum JsonToken {
    /**
     * The names must match android.util.JsonToken, because JsonReader.peek converts by name.
     */
    BEGIN_ARRAY, END_ARRAY, BEGIN_OBJECT, END_OBJECT, NAME, STRING, NUMBER, BOOLEAN, NULL, END_DOCUMENT
}
