package com.dratenix.application.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dratenix.application.Core;

/**
 * {@link android.app.Activity} qui transfère tous les évènements du cycle de vie à une instance de
 * {@link com.dratenix.application.ui.PEBaseActivityManager} afin d'appliquer les animations
 * d'entrée/sortie et de signaler le passage au premier plan ou en arrière-plan.
 *
 * @see android.app.Activity
 */
public class RootActivity extends Activity
{
    /**
     * Built during construction, so Core.getInstance() is called before onCreate and its result is
     * kept for the activity's lifetime.
     */
    private PEBaseActivityManager _activityManager = new PEBaseActivityManager(Core.getInstance(), this);

    @Override
    public void startActivity(Intent intent)
    {
        // Marks the launch before handing the intent to the framework. The flag is read when this
        // activity starts again, and other launch overloads do not set it.
        _activityManager.startActivity();
        super.startActivity(intent);
    }

    /**
     * Surcharge de {@link android.app.Activity#onCreate(Bundle)} pour transférer l'appel au
     * {@link com.dratenix.application.ui.PEBaseActivityManager}.
     *
     * @param savedInstanceState L'état de l'instance sauvegardé.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // super.onCreate runs first, then the manager picks the pop or push transition.
        _activityManager.onCreate();
    }

    /**
     * Surcharge de {@link android.app.Activity#onStart()} pour transférer l'appel au
     * {@link com.dratenix.application.ui.PEBaseActivityManager}.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        _activityManager.onStart();
    }

    /**
     * Surcharge de {@link android.app.Activity#onStop()} pour transférer l'appel au
     * {@link com.dratenix.application.ui.PEBaseActivityManager}.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        _activityManager.onStop();
    }

    /**
     * Surcharge de {@link android.app.Activity#onDestroy()} pour libérer le
     * {@link com.dratenix.application.ui.PEBaseActivityManager}.
     */
    @Override
    protected void onDestroy()
    {
        // Releases the manager, which holds this activity, before the framework destroys it.
        _activityManager = null;
        super.onDestroy();
    }
}
