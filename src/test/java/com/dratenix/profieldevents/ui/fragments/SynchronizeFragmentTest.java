/*
 * Drives the Synchronize tab against a stub webservice started per test. showTabWith seeds
 * visitors: a null sync date means not yet synchronized. The tests then walk the flow: login
 * screen or stored session, confirmation dialog, upload, then sync dates written back. dialogAfter
 * and yes are used in a fixed order: yes has to capture the confirmation before dialogAfter resets
 * the dialog record.
 */
package com.dratenix.profieldevents.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.dratenix.AppTest;
import com.dratenix.adapters.database.CustomerAdapter;
import com.dratenix.application.Core;
import com.dratenix.business.Customer;
import com.dratenix.profieldevents.R;
import com.dratenix.profieldevents.ui.LauncherActivityTest;
import com.dratenix.profieldevents.ui.LoginActivity;
import com.dratenix.profieldevents.ui.MainActivity;
import com.dratenix.profieldevents.user.UserManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;

/**
 * The Synchronize tab against the stub webservice: reconnect or log in, confirm, upload, stamp.
 */
public class SynchronizeFragmentTest extends AppTest {

    /**
     * Set by showTabWith, which every test calls first.
     */
    private MainActivity _main;

    /**
     * Visitor i gets badge "1000000"+i, so the first one is "10000000", and the last name
     * "Visiteur i".
     */
    private void showTabWith(Date... syncDates) throws Exception {
        startWebservice();
        _main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < syncDates.length; i++) {
            Customer customer = new Customer();
            customer.setValue(Customer.KnownKeys.BADGE_ID, "1000000" + i);
            customer.setValue(Customer.KnownKeys.LASTNAME, "Visiteur " + i);
            customer.setValue(Customer.KnownKeys.SYNC_DATE, syncDates[i]);
            new CustomerAdapter(_main).saveCustomer(customer);
        }
        _main.selectTab(SynchronizeFragment.class);
        // Polls until the button exists and is enabled, since the tab is loaded asynchronously.
        waitUntil(() -> _main.findViewById(R.id.btnSynchronize) != null && _main.findViewById(R.id.btnSynchronize).isEnabled());
    }

    private static void logIn(boolean keep) throws Exception {
        // keep decides whether the session is stored for later reuse; the last argument is passed
        // as null.
        UserManager.getInstance(Core.getInstance()).login("exposant", "secret", keep, null);
        waitUntil(() -> UserManager.getInstance(Core.getInstance()).isLoggedIn());
    }

    /**
     * Resetting first makes sure a dialog left over from an earlier step is not returned.
     */
    private static String dialogAfter(Runnable action) throws Exception {
        ShadowAlertDialog.reset();
        action.run();
        // The progress dialog shown during work is itself an AlertDialog, so it is skipped to
        // reach the dialog that reports the outcome.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Captures whichever dialog is latest at call time, so it must be called while the
     * confirmation is showing and before dialogAfter resets the record.
     */
    private static Runnable yes() {
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        return () -> confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void logsInConfirmsUploadsAndStampsTheVisitors() throws Exception {
        // One unsynced visitor (10000000) and one already stamped (10000001), so the confirmation
        // counts 1 contact.
        showTabWith(null, new Date());
        _main.findViewById(R.id.btnSynchronize).performClick();
        // Not logged in, so the click opens the login screen for a result.
        waitUntil(() -> shadowOf(_main).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult login = shadowOf(_main).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());

        // Logs in before the login screen's result arrives, so the fragment finds a session when
        // it handles RESULT_OK.
        logIn(false);
        String confirm = dialogAfter(() -> shadowOf(_main).receiveResult(login.intent, Activity.RESULT_OK, null));
        assertTrue(confirm, confirm.startsWith("Vous vous apprêtez à synchroniser 1 contact(s)."));
        Runnable yes = yes();
        assertEquals("La synchronisation des contacts est terminée.", dialogAfter(() -> {
            yes.run();
            // A new visitor is saved right after the click, while the upload runs; it must remain
            // unsynced because only the confirmed visitors are stamped.
            scanDuringTheUpload();
        }));
        // The one unsynced visitor left is the one saved during the upload.
        assertEquals(1, new CustomerAdapter(_main).getCustomersNotSynced().size());
        assertNotNull(new CustomerAdapter(_main).getCustomer("10000000").getSyncDate());
        // The stub's request log must contain the uploaded visitor's last name.
        assertTrue(new String(Files.readAllBytes(Paths.get("target/webservice.log")), "UTF-8")
                .contains("\"n\": \"Visiteur 0\""));
    }

    /**
     * Saves a visitor with only a badge id and no sync date.
     */
    private void scanDuringTheUpload() {
        Customer customer = new Customer();
        customer.setValue(Customer.KnownKeys.BADGE_ID, "20000000");
        new CustomerAdapter(_main).saveCustomer(customer);
    }

    @Test
    public void expiredSessionOrCancelledLoginLeavesTheNextClickToReconnect() throws Exception {
        // The cast passes a one-element array holding null; a bare null would be taken as the
        // array itself, and syncDates.length would throw.
        showTabWith((Date) null);
        // The stored login is treated as an expired session.
        LauncherActivityTest.storeLogin(0); // expired
        _main.findViewById(R.id.btnSynchronize).performClick();
        assertEquals("Votre session est expirée, veuillez vous reconnecter.", ShadowToast.getTextOfLatestToast());
        // A dialog was created but is no longer showing; getLatestAlertDialog would be null, and
        // this line would throw, if none had been created.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // Cancelling the login is not remembered: every following click opens the login screen
        // again.
        for (int i = 0; i < 2; i++) { // the login screen each time, while it is cancelled
            _main.findViewById(R.id.btnSynchronize).performClick();
            waitUntil(() -> shadowOf(_main).peekNextStartedActivityForResult() != null);
            ShadowActivity.IntentForResult login = shadowOf(_main).getNextStartedActivityForResult();
            assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
            shadowOf(_main).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        }
    }

    @Test
    public void reconnectsWithTheStoredTokenWhenNothingIsLeft() throws Exception {
        // The only visitor is already stamped, so there is nothing to upload.
        showTabWith(new Date());
        // keep is true, so the click reconnects with the stored session instead of opening the
        // login screen.
        logIn(true);
        String message = dialogAfter(() -> _main.findViewById(R.id.btnSynchronize).performClick());
        assertEquals("Aucun contact à synchroniser.", message);
    }

    @Test
    public void failedUploadShowsTheErrorDialog() throws Exception {
        showTabWith((Date) null);
        logIn(true);
        // Waits for the confirmation dialog; its message is not needed.
        dialogAfter(() -> _main.findViewById(R.id.btnSynchronize).performClick());
        // The server is stopped after the confirmation appears, so the upload itself fails.
        stopWebservice();
        assertTrue(dialogAfter(yes()).startsWith("Une erreur s'est produite lors de la synchronisation"));
        // A failed upload leaves the visitor without a sync date.
        assertEquals(1, new CustomerAdapter(_main).getCustomersNotSynced().size());
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).dismiss();
    }
}
