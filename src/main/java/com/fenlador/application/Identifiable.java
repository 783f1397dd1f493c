package com.fenlador.application;

/**
 * Implemented by whatever can tell which installation of which application is calling.
 */
public interface Identifiable {
    /**
     * Returns the identity that this object's requests carry.
     */
    public Identity getIdentity();
}
