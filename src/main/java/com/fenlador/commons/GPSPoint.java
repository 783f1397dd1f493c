/*
 * Immutable latitude and longitude whose toString gives "latitude,longitude", for example
 * 48.85,2.35.
 */
package com.fenlador.commons;

/**
 * A location on Earth, in decimal degrees.
 */
public class GPSPoint {
    private final double _latitude;
    private final double _longitude;

    public GPSPoint(double latitude, double longitude) {
        _latitude = latitude;
        _longitude = longitude;
    }

    @Override
    public String toString() {
        return _latitude + "," + _longitude;
    }
}
