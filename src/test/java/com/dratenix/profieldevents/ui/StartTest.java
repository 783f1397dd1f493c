package com.dratenix.profieldevents.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.support.v7.app.ActionBar;

import com.dratenix.AppTest;
import com.dratenix.application.Core;
import com.dratenix.profieldevents.ui.fragments.HistoryFragment;
import com.dratenix.profieldevents.ui.fragments.ScanFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The app as Android starts it: Core, then LauncherActivity, on to MainActivity. Prints what the
 * main screen shows.
 */
public class StartTest extends AppTest {

    @Test
    public void launcherOpensMainActivityWithItsTabs() throws Exception {
        // Robolectric starts the app through Core, the application class.
        assertTrue(RuntimeEnvironment.getApplication() instanceof Core);
        // The start registers its receivers without an export flag, which Android 14 refuses to an
        // app targeting it; Robolectric does not, so the target is checked here.
        assertTrue(RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.UPSIDE_DOWN_CAKE);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The launcher finishes once it has started the next screen.
        waitUntil(launcher::isFinishing);
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // The main screen is built from the intent the launcher sent.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ActionBar actionBar = main.getSupportActionBar();
        StringBuilder shown = new StringBuilder(main.getTitle() + ":");
        for (int i = 0; i < actionBar.getTabCount(); i++) {
            shown.append(" [").append(actionBar.getTabAt(i).getText()).append("]");
        }
        // Printed so the test output shows what the main screen shows.
        System.out.println(shown);
        assertEquals("Pro Field Events: [Scan] [Historique] [Synchronisation]", shown.toString());
        // The Scan tab is shown first.
        assertTrue(main.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof ScanFragment);

        main.selectTab(HistoryFragment.class);
        // The fragment is swapped later, so this waits for it.
        waitUntil(() -> main.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof HistoryFragment);
        // History is the second tab, index 1.
        assertEquals(1, actionBar.getSelectedNavigationIndex());
    }
}
