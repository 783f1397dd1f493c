package com.dratenix;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fenlador.network.URLAccessibilityWatcher;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Base of the app's tests: each starts from a fresh app (the singletons of an earlier test are
 * dropped), can start the stub webservice of stubs/ (once for the whole run) and lets the main
 * looper run until background work has come back.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    private static Process _webservice = null;

    @Before
    public void dropSingletons() throws Exception {
        // Watch threads are stopped before the map is cleared, so no thread from an earlier test
        // keeps polling.
        Map<?, ?> watchers = (Map<?, ?>) field(URLAccessibilityWatcher.class, "_watchers").get(null);
        for (Object watcher : watchers.values()) {
            field(URLAccessibilityWatcher.class, "_running").set(watcher, false);
        }
        watchers.clear();
        field(com.dratenix.profieldevents.user.UserManager.class, "_userManager").set(null, null);
        field(com.dratenix.adapters.database.Adapter.class, "_helper").set(null, null);
        // Deleting the file along with clearing _helper makes every test open a fresh "PE"
        // database.
        RuntimeEnvironment.getApplication().deleteDatabase("PE");
        field(com.dratenix.adapters.network.Adapter.class, "_sessionId").set(null, null);
        field(com.fenlador.tracking.Tracker.class, "_instance").set(null, null);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    public static synchronized void startWebservice() throws Exception {
        // A webservice already answering is used as it is and not started again.
        if (_webservice == null && !answers()) {
            _webservice = new ProcessBuilder("python3", "stubs/webservice.py", "--port", "80")
                    .redirectOutput(new File("target/webservice.log")).redirectErrorStream(true).start();
            // Kills the process if the run ends without stopWebservice.
            Runtime.getRuntime().addShutdownHook(new Thread(_webservice::destroy));
            waitUntil(AppTest::answers);
        }
    }

    /**
     * Stops the stub webservice this run started, for a test of the app without it.
     */
    public static synchronized void stopWebservice() throws Exception {
        if (_webservice != null) {
            _webservice.destroy();
            _webservice.waitFor();
            _webservice = null;
        }
        // Waits until nothing answers on localhost, whoever started the webservice.
        waitUntil(() -> !answers());
    }

    private static boolean answers() {
        try {
            return ((HttpURLConnection) new URL("http://localhost/check").openConnection()).getResponseCode() == 200;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Runs the main looper until the condition holds, for twenty seconds at most.
     */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Only the main thread may idle the main looper; any other thread just polls the
            // condition.
            if (Looper.myLooper() == Looper.getMainLooper()) shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // The condition is polled about every 20 ms until the 20-second limit.
            Thread.sleep(20);
        }
    }
}
