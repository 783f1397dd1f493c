/*
 * Receives the three connection-status broadcasts sent by Core and turns them into a status held
 * in an inner Observable, which notifies registered activities or fragments only when the status
 * actually changes. A screen calls register, which adds it as an observer, registers this receiver
 * for the three actions and asks Core to replay its last broadcast so the screen learns the
 * current state; unregister undoes both.
 */
package com.dratenix.application;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.util.Log;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Observer;

public class WebserviceStatusBroadcastReceiver extends BroadcastReceiver {

    public enum ConnectionStatus{OFFLINE,ONLINE,SEARCHING}

    public class Observable extends java.util.Observable {
        /**
         * Starts at SEARCHING until the first broadcast arrives; setConnectionStatus notifies only
         * on a change, so a replayed or repeated broadcast of the same status reaches no observer.
         */
        private ConnectionStatus _connectionStatus=ConnectionStatus.SEARCHING;
        public ConnectionStatus getConnectionStatus(){
            return _connectionStatus;
        }
        private void setConnectionStatus(ConnectionStatus newConnectionStatus){
            boolean changed=(_connectionStatus!=newConnectionStatus);
            if(changed){
                _connectionStatus=newConnectionStatus;
                setChanged();
                notifyObservers();
            }
        }
    }

    public static final String INTENT_ACTION_APP_IS_ONLINE="com.dratenix.intents.broadcast.APP_IS_ONLINE";
    public static final String INTENT_ACTION_APP_IS_SEARCHING="com.dratenix.intents.broadcast.APP_IS_SEARCHING";
    public static final String INTENT_ACTION_APP_IS_OFFLINE="com.dratenix.intents.broadcast.APP_IS_OFFLINE";
    /**
     * Unmodifiable list of all three actions, used to build the intent filter in register.
     */
    public static Collection<String> INTENT_ACTIONS=list(INTENT_ACTION_APP_IS_SEARCHING, INTENT_ACTION_APP_IS_ONLINE, INTENT_ACTION_APP_IS_OFFLINE);
    private static List<String> list(final String... objs) {
        return Collections.unmodifiableList(Arrays.asList(objs));
    }

    private Observable _observable=new Observable();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action leaves the status unchanged.
        if (INTENT_ACTION_APP_IS_OFFLINE.equals(intent.getAction())) {
            Log.d("DEBUG", "app is offline");
            _observable.setConnectionStatus(ConnectionStatus.OFFLINE);
        }else if (INTENT_ACTION_APP_IS_ONLINE.equals(intent.getAction())) {
            Log.d("DEBUG", "app is online");
            _observable.setConnectionStatus(ConnectionStatus.ONLINE);
        }else if (INTENT_ACTION_APP_IS_SEARCHING.equals(intent.getAction())) {
            Log.d("DEBUG", "searching ...");
            _observable.setConnectionStatus(ConnectionStatus.SEARCHING);
        }
    }

    public ConnectionStatus getConnectionStatus(){
        return _observable.getConnectionStatus();
    }
    public void register(Fragment context){
        // The fragment's activity registers the receiver while the fragment itself is the
        // observer; the cast throws ClassCastException unless the fragment implements Observer.
        register(context.getActivity(),(Observer)context);
    }
    public void register(Activity context){
        register(context, (Observer) context);
    }
    private void register(Activity context,Observer where){
        IntentFilter filter = new IntentFilter();
        for(String i:INTENT_ACTIONS){
            filter.addAction(i);
        }

        if(where instanceof Observer){
            _observable.addObserver(where);
        }
        // The receiver is registered before Core is asked to replay its last broadcast, so that
        // broadcast can reach it; if nothing has been sent yet, the status stays SEARCHING.
        context.registerReceiver(this,filter);
        Core.getInstance().updateAccessibility();
    }
    public void unregister(Fragment context){
        if(context instanceof Observer){
            _observable.deleteObserver(((Observer)context));
        }
        // Unregistered through the fragment's activity, the same context register used to register
        // it.
        context.getActivity().unregisterReceiver(this);
    }
    public void unregister(Activity context){
        if(context instanceof Observer){
            _observable.deleteObserver(((Observer)context));
        }
        context.unregisterReceiver(this);
    }
}
