/*
 * Fills the login screen and presses its button against the stub webservice, reading the alert
 * that answers a refusal or the screen finishing on success. Empty fields, a wrong password, and a
 * wrong password after a login and reconnect all show their messages and leave the user logged
 * out. The right password finishes the screen with RESULT_OK.
 */
package com.dratenix.profieldevents.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.dratenix.AppTest;
import com.dratenix.application.Core;
import com.dratenix.profieldevents.R;
import com.dratenix.profieldevents.user.UserManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The login screen against the stub webservice.
 */
public class LoginActivityTest extends AppTest {

    /**
     * Resetting ShadowAlertDialog first makes the latest dialog belong to this attempt. Returns
     * null when the screen finished, otherwise the dialog's message.
     */
    private static String logIn(LoginActivity activity, String login, String password) throws Exception {
        ((EditText) activity.findViewById(R.id.edtLogin)).setText(login);
        ((EditText) activity.findViewById(R.id.edtPassword)).setText(password);
        ShadowAlertDialog.reset();
        activity.findViewById(R.id.btnLogin).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null || activity.isFinishing());
        return activity.isFinishing() ? null : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void emptyFieldsAndRefusedCredentialsShowTheirMessage() throws Exception {
        startWebservice();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Each empty field is refused with its own message.
        assertEquals("Veuillez saisir votre identifiant.", logIn(activity, "", "secret"));
        assertEquals("Veuillez saisir votre mot de passe.", logIn(activity, "exposant", ""));
        assertEquals("Le login ou le mot de passe est incorrect.", logIn(activity, "exposant", "faux"));
        assertFalse(UserManager.getInstance(Core.getInstance()).isLoggedIn());
    }

    @Test
    public void refusedCredentialsAfterAReconnectShowTheirMessage() throws Exception {
        startWebservice();
        UserManager users = UserManager.getInstance(Core.getInstance());
        // Logs in, then reconnects with a delegate that flags only loginFinished, and waits for it
        // before opening the login screen.
        users.login("exposant", "secret", true, null);
        waitUntil(users::isLoggedIn);
        final boolean[] reconnected = {false};
        users.reconnect(new UserManager.Delegate() { // as the Synchronize tab reconnects
            public void loginFinished(UserManager um) { reconnected[0] = true; }
            public void loginFinishedWithException(UserManager um, Exception e) {}
            public void logoutFinished(UserManager um) {}
            public void logoutFinishedWithException(UserManager um, Exception e) {}
            public void getNbDevicesLeftFinished(UserManager um) {}
            public void getNbDevicesLeftFinishedWithException(UserManager um, Exception e) {}
        }, false);
        waitUntil(() -> reconnected[0]);

        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("Le login ou le mot de passe est incorrect.", logIn(activity, "exposant", "faux"));
        // The refused attempt leaves the user logged out, even after the reconnect.
        assertFalse(users.isLoggedIn());
    }

    @Test
    public void goodCredentialsAnswerOk() throws Exception {
        startWebservice();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // null means the screen finished without showing a dialog.
        assertEquals(null, logIn(activity, "exposant", "secret"));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(UserManager.getInstance(Core.getInstance()).isLoggedIn());
    }
}
