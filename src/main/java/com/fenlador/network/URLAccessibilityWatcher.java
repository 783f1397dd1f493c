/*
 * Keeps one watcher for each URL string in a static map, each one polling its URL on its own
 * thread until it is stopped. start creates the watcher and its thread on first use and then adds
 * the observer, while stop removes the watcher from the map and clears _running, which the loop
 * checks before and after each request. After each attempt the thread records whether the URL
 * answered HTTP 200, counts failures in a row, notifies observers on its own thread and sleeps one
 * second.
 */
package com.fenlador.network;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

/**
 * Requests one URL over and over while started, and tells its observers after each attempt.
 */
public class URLAccessibilityWatcher extends Observable {
    private static final int DELAY = 1000;
    /**
     * Keyed by url.toString(), so two URL objects with the same text share one watcher and one
     * thread.
     */
    private static final HashMap<String, URLAccessibilityWatcher> _watchers = new HashMap<String, URLAccessibilityWatcher>();

    private final URL _url;
    /**
     * These fields are volatile because the polling thread writes or reads them while other
     * threads set or read them.
     */
    private volatile boolean _running = true;
    private volatile boolean _accessible = false;
    private volatile int _attempts = 0;

    private URLAccessibilityWatcher(URL url) {
        _url = url;
    }

    /**
     * Starts watching the URL; a URL already watched keeps its watcher and gains the observer.
     */
    public static synchronized void start(URL url, Observer observer) {
        URLAccessibilityWatcher watcher = _watchers.get(url.toString());
        if (watcher == null) {
            watcher = new URLAccessibilityWatcher(url);
            _watchers.put(url.toString(), watcher);
            final URLAccessibilityWatcher started = watcher;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    started.watch();
                }
            }).start();
        }
        watcher.addObserver(observer);
    }

    public static synchronized void stop(URL url) {
        URLAccessibilityWatcher watcher = _watchers.remove(url.toString());
        if (watcher != null) {
            watcher._running = false;
        }
    }

    public boolean isAccessible() {
        return _accessible;
    }

    /**
     * Failed attempts in a row, 0 once the URL answers.
     */
    public int getNumberOfAttemps() {
        return _attempts;
    }

    private void watch() {
        while (_running) {
            boolean accessible;
            try {
                HttpURLConnection connection = (HttpURLConnection) _url.openConnection();
                connection.setConnectTimeout(DELAY);
                connection.setReadTimeout(DELAY);
                // Only a 200 counts as accessible; a redirect, an error status, or a timeout after
                // one second is a failure.
                accessible = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
                connection.disconnect();
            } catch (IOException e) {
                accessible = false;
            }
            _accessible = accessible;
            // Example: three failures in a row give 3, and the next successful answer resets the
            // count to 0.
            _attempts = accessible ? 0 : _attempts + 1;
            // A watcher stopped during the request neither notifies nor sleeps, and the loop then
            // ends.
            if (_running) {
                setChanged();
                notifyObservers();
                try {
                    Thread.sleep(DELAY);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }
}
