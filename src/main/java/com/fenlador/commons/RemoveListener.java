/*
 * Single-method callback; implementers receive the int which through onRemove.
 */
package com.fenlador.commons;

public interface RemoveListener {
    public void onRemove(final int which);
}
