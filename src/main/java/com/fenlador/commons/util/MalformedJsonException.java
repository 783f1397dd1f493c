/*
 * Checked IOException subtype that carries only a message string, with a fixed serial version.
 */
package com.fenlador.commons.util;

import java.io.IOException;

public final class MalformedJsonException extends IOException {
    private static final long serialVersionUID = 1L;

    public MalformedJsonException(String msg) {
        super(msg);
    }
}
