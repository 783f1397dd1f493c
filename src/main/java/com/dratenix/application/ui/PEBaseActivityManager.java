/*
 * Picks the activity transition and reports foreground and background moves to the application,
 * which must be a Core. A startActivity call makes the next onCreate, or the next onStart after
 * onStop, use the pop animations once; otherwise the push animations play. animationDone stops
 * onStart from repeating a transition onCreate already applied.
 */
package com.dratenix.application.ui;

import android.app.Activity;
import android.app.Application;

import com.fenlador.application.BaseActivityManager;
import com.dratenix.R;
import com.dratenix.application.Core;

public class PEBaseActivityManager extends BaseActivityManager
{
    /**
     * Set by startActivity and cleared by whichever transition consumes it, so each launch plays
     * the pop animations once.
     */
    private boolean activityPushed = false;
    private boolean animationDone = false;
    /**
     * Constructeur de la classe.
     * @param application L'instance unique de {@link android.app.Application}.
     * @param activity    L'instance d'{@link android.app.Activity} qui transmet les méthodes à la classe.
     */
    public PEBaseActivityManager(Application application, Activity activity)
    {
        super(application, activity);
    }

    @Override
    public void startActivity()
    {
        activityPushed = true;
    }

    @Override
    public void onCreate()
    {
        if(activityPushed) {
            activityPushed = false;
            _activity.overridePendingTransition(R.anim.pop_enter, R.anim.pop_exit);
        } else {
            _activity.overridePendingTransition(R.anim.push_enter, R.anim.push_exit);
        }

        // Marks this start's transition as applied, so the onStart that follows onCreate skips it.
        animationDone = true;
    }

    @Override
    public void onStart()
    {
        ((Core)_application).activityPushedToForeground();

        if(!animationDone) {
            if(activityPushed) {
                activityPushed = false;
                _activity.overridePendingTransition(R.anim.pop_enter, R.anim.pop_exit);
            } else {
                _activity.overridePendingTransition(R.anim.push_enter, R.anim.push_exit);
            }
        }
    }

    @Override
    public void onStop()
    {
        // On return, onStart applies the transition again.
        animationDone = false;
        ((Core)_application).activityPushedToBackground();
    }
}
