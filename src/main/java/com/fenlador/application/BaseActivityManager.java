package com.fenlador.application;

import android.app.Activity;
import android.app.Application;

/**
 * Receives the life cycle of one activity; subclasses override the events they act on.
 */
public class BaseActivityManager {
    protected Application _application;
    protected Activity _activity;

    /**
     * Both references are held for the manager's whole life, and every event below does nothing
     * until overridden.
     */
    public BaseActivityManager(Application application, Activity activity) {
        _application = application;
        _activity = activity;
    }

    public void startActivity() {
    }

    public void onCreate() {
    }

    public void onStart() {
    }

    public void onStop() {
    }
}
