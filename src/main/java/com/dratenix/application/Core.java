/*
 * Application singleton that ties together the app lifecycle, usage tracking and webservice
 * reachability. onCreate stores the instance in a static field, which the static tracking methods
 * and the receiver rely on, then starts a watcher that polls the webservice's /check URL.
 * Activities report moves to the foreground and background, which keep a counter. On the 0 to 1
 * transition the counter starts the watcher, and on reaching zero it stops the watcher at once and
 * the tracking session after a one-second grace. Watcher results arrive in update, which turns
 * them into online, searching or offline broadcasts and remembers the last one so it can be
 * replayed to receivers that register later.
 */
package com.dratenix.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.StrictMode;
import android.util.Log;

import com.fenlador.application.Identifiable;
import com.fenlador.application.Identity;
import com.fenlador.commons.GPSPoint;
import com.fenlador.commons.Installation;
import com.fenlador.network.URLAccessibilityWatcher;
import com.fenlador.tracking.Tracker;
import com.fenlador.tracking.TrackerDataSource;
import com.dratenix.R;

import java.io.ByteArrayInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

import javax.security.auth.x500.X500Principal;

public class Core extends Application implements Identifiable, TrackerDataSource, Observer {
    /**
     * Subject of the certificate the Android SDK uses to sign debug builds; matching it is how
     * isDebuggable recognizes a debug-signed package.
     */
    private static final X500Principal DEBUG_DN = new X500Principal("CN=Android Debug,O=Android,C=US");
    /**
     * Filled lazily by getIdentity and shared across instances; stays null while the package
     * lookup fails.
     */
    private static Identity _identity = null;
    private static Core _core;

    /**
     * Starts true, so the watcher's first accessible result counts as an offline-to-online
     * transition and broadcasts ONLINE.
     */
    private boolean _offline = true;
    /**
     * When true, update reports the current state even without a transition, and clears itself
     * once it has sent ONLINE or OFFLINE.
     */
    private boolean _updateAccessibility = false;
    /**
     * Last action sent by update, replayed by updateAccessibility so receivers registered later
     * learn the current state.
     */
    private String _lastBroadcast = null;

    /**
     * Returns true as soon as one signing certificate's subject equals DEBUG_DN; a missing package
     * or an unparsable certificate yields false.
     */
    private boolean isDebuggable(Context ctx) {
        boolean debuggable = false;
        try {
            PackageInfo pinfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature signatures[] = pinfo.signatures;
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            for (Signature signature : signatures) {
                ByteArrayInputStream stream = new ByteArrayInputStream(signature.toByteArray());
                X509Certificate cert = (X509Certificate) cf.generateCertificate(stream);
                debuggable = cert.getSubjectX500Principal().equals(DEBUG_DN);
                if (debuggable) break;
            }
        } catch (PackageManager.NameNotFoundException|CertificateException e) {
            //debuggable variable will remain false
        }
        return debuggable;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // StrictMode logs thread and VM policy violations only in debug-signed builds, so release
        // builds run without it.
        if (isDebuggable(this)) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectAll()
                    .penaltyLog()
                    .build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectAll()
                    .penaltyLog()
                    .build());
        }
        // Must be set before any static tracking call or getInstance use, because initTracker
        // dereferences it.
        _core=this;
        startURLWatcher();
    }

    public static Core getInstance(){
        return _core;
    }

    /**
     * Called when a receiver registers; nothing is sent until update has produced a first
     * broadcast.
     */
    public void updateAccessibility(){
        if(_lastBroadcast!=null){
            sendBroadcast(new Intent(_lastBroadcast));
        }
    }

    @Override
    public Identity getIdentity() {
        // Built once; if the lookup throws, the stack trace is printed, null is returned and the
        // next call tries again.
        if (_identity == null) {
            try {
                PackageInfo pInfo = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0);
                _identity = new Identity(pInfo.packageName, pInfo.versionName, pInfo.versionCode,
                        Installation.id(getFilesDir().getAbsolutePath()));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return _identity;
    }

    // -------------------------------------- Util --------------------------------------

    /**
     * runs the code on the UI thread, directly when already on it.
     */
    public static void runOnUIThreadIfNeeded(final Activity context,final Runnable p) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            context.runOnUiThread(p);
        } else {
            p.run();
        }
    }

    // -------------------------------------- Preferences --------------------------------------

    public URL getWebserviceURL(){
        URL wsUrl =null;
        try {
            // Reads the protocol-and-host string from a private preference file, falling back to
            // the default in resources; a malformed value is logged and null is returned.
            SharedPreferences  sharedPref = this.getSharedPreferences(getString(R.string.pref_storage_key_ws), Context.MODE_PRIVATE);
            String wsStr = sharedPref.getString(getString(R.string.pref_key_ws_protocol_and_host), getString(R.string.pref_default_ws_protocol_and_host));
            wsUrl = new URL(wsStr);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return wsUrl;
    }

    // -------------------------------------- Tracking --------------------------------------
    private static synchronized Tracker initTracker(Context context){
        Tracker tracker=null;
        // The first call builds the tracker with the files directory, the webservice URL and this
        // Core as data source; later calls fetch the existing one, returning null if that throws.
        if(!Tracker.isInitiliazed()){
            tracker=Tracker.getInstance(context.getFilesDir().getAbsolutePath(),_core.getWebserviceURL(),_core);
        }else{
            try {
                tracker=Tracker.getInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return tracker;
    }
    /**
     * All static tracking methods synchronize on the Core class, so initialization, start and stop
     * don't interleave.
     */
    public static synchronized void startTrackingSession(){
        initTracker(_core).start();
    }
    public static synchronized void stopTrackingSession(){
        initTracker(_core).stop();
    }
    public static synchronized void track(String verb, String from, String on){
        Log.i("Core.track", "Track avec event='" + verb + "' from='" + from + "' on='" + on + "'");
        // Ensures a tracker exists, then tracks only if initialization succeeded.
        initTracker(_core);
        if (Tracker.isInitiliazed())  {
            Tracker.track(verb, from, on);
        }
    }
    private int numberOfActivitiesOnForeground;
    public void activityPushedToForeground(){
        // Post-increment, so n is the count before this activity. The watcher starts only on the 0
        // to 1 transition, queued after any stop that the last activity to leave queued.
        int n=numberOfActivitiesOnForeground++;
        startTrackingSession();
        if(n==0){
            startURLWatcher();
        }
    }
    public void activityPushedToBackground(){
        // Pre-decrement, so n is the count after this activity left; zero means no activity
        // remains in the foreground.
        int n=--numberOfActivitiesOnForeground;
        if(n==0){
            // The session is stopped only if no activity has come forward within one second, so
            // switching between activities keeps one session: if A leaves at t=0 and B arrives at
            // t=0.3 s, the count is 1 when the task runs and nothing stops.
            final Timer t=new Timer();
            t.schedule(new TimerTask() {
                @Override
                public void run() {
                    stopTrackerIfNotOnForeground();
                    // Cancels the one-shot timer so its background thread ends.
                    t.cancel();
                }
            },1000);
            // Unlike the session, the watcher stops at once, and it is started again on the next 0
            // to 1 transition.
            stopURLWatcher();
        }
    }
    private void stopTrackerIfNotOnForeground(){
        if(!isAppOnForeground()){
            stopTrackingSession();
        }
    }
    public boolean isAppOnForeground(){
        return numberOfActivitiesOnForeground>0;
    }

    // -------------------------------------- Accessibility --------------------------------------

    /**
     * start a url watcher to test accessibility of webservice; like the stop, it runs on
     * AsyncTask's serial executor, so the two keep their order
     */
    private void startURLWatcher() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                URL wsUrl = getWebserviceURL();
                try {
                    URLAccessibilityWatcher.start(new URL(wsUrl.getProtocol()+"://"+wsUrl.getHost()+"/check"),Core.this);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();
    }
    /**
     * stop an existing url watcher to test accessibility of webservice
     */
    private void stopURLWatcher() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                URL wsUrl = getWebserviceURL();
                try {
                    // Passes the same check URL that startURLWatcher built.
                    URLAccessibilityWatcher.stop(new URL(wsUrl.getProtocol()+"://"+wsUrl.getHost()+"/check"));
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();
    }

    @Override
    public GPSPoint getTrackedUserCurrentLocation() {
        // No location is supplied; isTrackedUserGeolocalised agrees by returning false.
        return null;
    }

    @Override
    public boolean isTrackedUserGeolocalised() {
        return false;
    }

    /**
     * Return user's connectivity state
     * @return true if network connectivity is available (false otherwise)
     */
    @Override
    public boolean isTrackedUserConnected() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = null;
        if(connMgr!=null)
            networkInfo = connMgr.getActiveNetworkInfo();
        // A network that is still connecting counts as connected; a missing connectivity service
        // or no active network gives false.
        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }

    /**
     * Each tracking identifies an application
     * and it's version instance (that this application is running on a unique device)
     * @return tracking application identification as a HashMap
     */
    @Override
    public HashMap<String, String> getAppIdentification() {
        Identity id = getIdentity();
        // The identity's exported strings are cast to HashMap, the type this data-source method
        // returns.
        return (HashMap<String, String>) id.exportStrings();
    }

    // -------------------------------------- Connectivity Listener --------------------------------------

    @Override
    public void update(Observable observable, Object data) {
        // Notifications from any other observable are ignored.
        if (observable instanceof URLAccessibilityWatcher) {
            Log.d("DEBUG", " url availability update "+_updateAccessibility);
            boolean previousOffline=_offline;
            URLAccessibilityWatcher obs = (URLAccessibilityWatcher) observable;
            _offline=!obs.isAccessible();
            // The attempt count decides between SEARCHING and OFFLINE: below 5 failing checks the
            // app is still searching, and from 5 on it is offline.
            int n=obs.getNumberOfAttemps();
            String broadcast = null;
            // Forced mode reports the state regardless of any transition, so being offline with
            // n=2 sends SEARCHING on every update; the mode ends once OFFLINE or ONLINE is sent.
            if (_updateAccessibility) {
                if (_offline && n < 5) {
                    broadcast = WebserviceStatusBroadcastReceiver.INTENT_ACTION_APP_IS_SEARCHING;
                } else if (!WebserviceStatusBroadcastReceiver.INTENT_ACTION_APP_IS_OFFLINE.equals(_lastBroadcast) && _offline && n >= 5) {
                    broadcast = WebserviceStatusBroadcastReceiver.INTENT_ACTION_APP_IS_OFFLINE;
                    _updateAccessibility = false;
                } else if(!_offline){
                    broadcast = WebserviceStatusBroadcastReceiver.INTENT_ACTION_APP_IS_ONLINE;
                    _updateAccessibility = false;
                }
            } else {
                // Normal mode sends only on changes: going from online to offline with n=1 gives
                // SEARCHING, n reaching 5 gives OFFLINE once because _lastBroadcast then blocks a
                // repeat at n=6, and going from offline to online gives ONLINE.
                if (!previousOffline && _offline && n < 5) {
                    broadcast = WebserviceStatusBroadcastReceiver.INTENT_ACTION_APP_IS_SEARCHING;
                } else if (!WebserviceStatusBroadcastReceiver.INTENT_ACTION_APP_IS_OFFLINE.equals(_lastBroadcast) && _offline && n >= 5) {
                    broadcast = WebserviceStatusBroadcastReceiver.INTENT_ACTION_APP_IS_OFFLINE;
                } else if (previousOffline && !_offline) {
                    broadcast = WebserviceStatusBroadcastReceiver.INTENT_ACTION_APP_IS_ONLINE;
                }
            }
            if (broadcast != null) {
                Log.d("DEBUG", "url availability update send broadcast " + broadcast);
                // Recorded before sending so updateAccessibility can replay it.
                _lastBroadcast = broadcast;
                sendBroadcast(new Intent(broadcast));
            }
        }
    }

    public boolean isOffline() {
        return _offline;
    }

}
