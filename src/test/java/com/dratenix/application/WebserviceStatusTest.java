/*
 * Core watches the webservice's check address through URLAccessibilityWatcher and broadcasts
 * whether the app is online or offline. The Synchronize tab's receiver then shows or hides the
 * availability banner. Online, the banner goes and no offline broadcast is sent; without the
 * webservice, only the offline one is sent, the banner shows and synchronizing is disabled.
 */
package com.dratenix.application;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;

import com.dratenix.AppTest;
import com.dratenix.profieldevents.R;
import com.dratenix.profieldevents.ui.MainActivity;
import com.dratenix.profieldevents.ui.fragments.SynchronizeFragment;
import com.fenlador.network.URLAccessibilityWatcher;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Core's watcher of <ws>/check, its broadcasts, and the Synchronize tab's banner that the receiver
 * updates.
 */
public class WebserviceStatusTest extends AppTest {

    /**
     * The wait covers the tab's views being built after selectTab returns.
     */
    private MainActivity showSynchronizeTab() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.selectTab(SynchronizeFragment.class);
        waitUntil(() -> main.findViewById(R.id.rlAvailabilityTest) != null);
        return main;
    }

    /**
     * Looks through every broadcast Robolectric recorded for the application, so a match may come
     * from any earlier point in the test.
     */
    private static boolean broadcast(String action) {
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) return true;
        }
        return false;
    }

    @Test
    public void onlineWhileTheWebserviceAnswers() throws Exception {
        startWebservice();
        MainActivity main = showSynchronizeTab();
        waitUntil(() -> main.findViewById(R.id.rlAvailabilityTest).getVisibility() == View.GONE);
        assertFalse(Core.getInstance().isOffline());
        assertFalse(broadcast(WebserviceStatusBroadcastReceiver.INTENT_ACTION_APP_IS_OFFLINE));
    }

    @Test
    public void watcherRunsAgainWhenTheAppComesBack() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        Core.getInstance().activityPushedToBackground();
        Core.getInstance().activityPushedToForeground();
        // AsyncTask runs its tasks one after another by default, so get on this empty task returns
        // only after the tasks queued before it.
        new AsyncTask<Void, Void, Void>() { // queued after the watcher's stop and start
            @Override
            protected Void doInBackground(Void... params) { return null; }
        }.execute().get();
        // The watchers live in a private static map keyed by address, and the check address on
        // localhost must be among them after the app returns.
        Field watchers = URLAccessibilityWatcher.class.getDeclaredField("_watchers");
        watchers.setAccessible(true);
        assertTrue(((Map<?, ?>) watchers.get(null)).containsKey("http://localhost/check"));
    }

    @Test
    public void searchingThenOfflineWithoutTheWebservice() throws Exception {
        stopWebservice();
        MainActivity main = showSynchronizeTab();
        View banner = main.findViewById(R.id.rlAvailabilityTest);
        waitUntil(() -> broadcast(WebserviceStatusBroadcastReceiver.INTENT_ACTION_APP_IS_OFFLINE));
        assertFalse(broadcast(WebserviceStatusBroadcastReceiver.INTENT_ACTION_APP_IS_ONLINE));
        waitUntil(() -> banner.getVisibility() == View.VISIBLE);
        assertFalse(main.findViewById(R.id.btnSynchronize).isEnabled());
    }
}
