/*
 * Supplies what is recorded with each event: the app identification map, whether the user is
 * connected and, when the user is geolocated, the current location.
 */
package com.fenlador.tracking;

import com.fenlador.commons.GPSPoint;

import java.util.HashMap;

/**
 * What the tracker records beside each event.
 */
public interface TrackerDataSource {
    public HashMap<String, String> getAppIdentification();

    public boolean isTrackedUserConnected();

    public boolean isTrackedUserGeolocalised();

    public GPSPoint getTrackedUserCurrentLocation();
}
