/*
 * Seeds the saved login of a user who stayed logged in, then starts LauncherActivity and waits for
 * it to finish. A token that is still valid leaves UserManager logged in. An expired one shows the
 * expiry toast, logs out and empties the saved token.
 */
package com.dratenix.profieldevents.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dratenix.AppTest;
import com.dratenix.application.Core;
import com.dratenix.profieldevents.user.UserManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * The reconnection of the stored user at start.
 */
public class LauncherActivityTest extends AppTest {

    /**
     * Stores a user who stayed logged in, with a token valid until the given time.
     */
    public static void storeLogin(long tokenValidity) {
        // Writes straight into the login-info preferences, and commit stores them synchronously,
        // so the values are there before the activity starts. The token validity is an epoch time
        // in milliseconds, which the tests set relative to System.currentTimeMillis.
        Core.getInstance().getSharedPreferences("com.dratenix.profieldevents.user.logininfo", Context.MODE_PRIVATE).edit()
                .putString("login", "exposant").putString("token", "a1b2").putLong("token_validity", tokenValidity)
                .putBoolean("keepLoggedIn", true).putBoolean("loggedIn", true).commit();
    }

    @Test
    public void storedTokenReconnectsTheUser() throws Exception {
        // One hour ahead, 3600000 ms, so the token is still valid at start.
        storeLogin(System.currentTimeMillis() + 3600000);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        waitUntil(launcher::isFinishing);
        assertTrue(UserManager.getInstance(Core.getInstance()).isLoggedIn());
    }

    @Test
    public void expiredTokenSaysSoAndLogsOut() throws Exception {
        // One second in the past, so the token has already expired.
        storeLogin(System.currentTimeMillis() - 1000);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        waitUntil(launcher::isFinishing);
        assertEquals("Votre session est expirée, veuillez vous reconnecter.", ShadowToast.getTextOfLatestToast());
        assertFalse(UserManager.getInstance(Core.getInstance()).isLoggedIn());
        assertEquals("", UserManager.getInstance(Core.getInstance()).getSavedLoginInfo().getToken());
    }
}
