/*
 * Singleton event recorder: the first getInstance with arguments fixes the folder, URL and data
 * source, and later calls return that same instance and ignore their arguments. start and stop
 * record session events only when the state changes, and track records any verb through the
 * instance. Each record builds one JSON object from its arguments, the time, the URL and the data
 * source, then appends it as a line to the file, opening and closing the file each time.
 */
package com.fenlador.tracking;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;

/**
 * Records usage events, one JSON object a line, in the file "tracking" of a folder: the verb,
 * where from, on what, its time and what the data source tells.
 */
public class Tracker {
    private static Tracker _instance = null;

    private final File _file;
    private final URL _url;
    private final TrackerDataSource _dataSource;
    private boolean _started = false;

    private Tracker(String dir, URL url, TrackerDataSource dataSource) {
        _file = new File(dir, "tracking");
        _url = url;
        _dataSource = dataSource;
    }

    public static boolean isInitiliazed() {
        return _instance != null;
    }

    public static synchronized Tracker getInstance(String dir, URL url, TrackerDataSource dataSource) {
        if (_instance == null) {
            _instance = new Tracker(dir, url, dataSource);
        }
        return _instance;
    }

    /**
     * Throws instead of returning null, so callers notice a tracker that was never set up.
     */
    public static Tracker getInstance() throws Exception {
        if (_instance == null) {
            throw new Exception("Tracker not initialized");
        }
        return _instance;
    }

    /**
     * Opens a session; while one is open a second start records nothing.
     */
    public synchronized void start() {
        if (!_started) {
            _started = true;
            record(TrackingCodes.EVENT_START, null, null);
        }
    }

    public synchronized void stop() {
        if (_started) {
            _started = false;
            record(TrackingCodes.EVENT_STOP, null, null);
        }
    }

    public static void track(String verb, String from, String on) {
        // Static shortcut that needs an instance to exist, so a getInstance with arguments must be
        // called first.
        _instance.record(verb, from, on);
    }

    private synchronized void record(String verb, String from, String on) {
        try {
            JSONObject event = new JSONObject();
            event.put("verb", verb);
            // A null from or on is left out of the object, because JSONObject.put with a null
            // value removes the key.
            event.put("from", from);
            event.put("on", on);
            event.put("time", System.currentTimeMillis());
            event.put("ws", _url);
            event.put("identification", new JSONObject(_dataSource.getAppIdentification()));
            event.put("connected", _dataSource.isTrackedUserConnected());
            // The location is added only when the data source reports the user as geolocated,
            // written as "latitude,longitude" text.
            if (_dataSource.isTrackedUserGeolocalised()) {
                event.put("location", String.valueOf(_dataSource.getTrackedUserCurrentLocation()));
            }
            Writer out = new OutputStreamWriter(new FileOutputStream(_file, true), "UTF-8");
            out.write(event.toString() + "\n");
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
