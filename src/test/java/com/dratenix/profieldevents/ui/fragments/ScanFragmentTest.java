/*
 * Checks the Scan tab end to end without a camera. Each scan clicks the scan button, removes the
 * scanner launch from Robolectric's queues and answers it with a zxing-style result intent. The
 * badge helper builds real badge contents, so the app's decoding, saving and duplicate check all
 * run. The three tests cover a new then repeated visitor, contents that are not a badge, and a
 * refused camera permission.
 */
package com.dratenix.profieldevents.ui.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Base64;

import com.dratenix.AppTest;
import com.dratenix.adapters.database.CustomerAdapter;
import com.dratenix.business.Customer;
import com.dratenix.profieldevents.R;
import com.dratenix.profieldevents.ui.CustomerActivity;
import com.dratenix.profieldevents.ui.MainActivity;
import com.fenlador.commons.util.UUIDUtils;
import com.journeyapps.barcodescanner.CaptureActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * The Scan tab: the button starts zxing's scanner, whose result intent (the camera being a device
 * this machine lacks) is fed back as the scanner answers.
 */
public class ScanFragmentTest extends AppTest {

    /**
     * What a visitor's badge holds: Base64 of the gzipped JSON visitor in short keys.
     */
    public static String badge(String json) throws Exception {
        // The JSON is gzipped into memory, then Base64-encoded with Base64.DEFAULT, which adds
        // line breaks; the app's decoder has to accept them.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(bytes);
        gzip.write(json.getBytes("UTF-8"));
        // Closing the stream writes the gzip trailer; calling toByteArray before close would give
        // a truncated archive.
        gzip.close();
        return Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Set by each test before it calls scan, which reads it.
     */
    private MainActivity _main;

    /**
     * Expects the camera permission to be granted already; without it the click asks for the
     * permission and no scanner intent is queued.
     */
    private void scan(String contents) throws Exception {
        _main.findViewById(R.id.btnScan).performClick();
        ShadowActivity.IntentForResult scanner = shadowOf(_main).getNextStartedActivityForResult();
        // Robolectric records a startActivityForResult in both queues, so the scanner intent is
        // also taken off the plain queue; later peeks then see only what the result handling
        // opens.
        shadowOf(_main).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), scanner.intent.getComponent().getClassName());
        // SCAN_RESULT and SCAN_RESULT_FORMAT are the extras zxing's result parsing reads;
        // RESULT_OK makes the contents count as a scan.
        shadowOf(_main).receiveResult(scanner.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", contents).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
    }

    @Test
    public void scannedVisitorIsSavedThenShownOnceOnly() throws Exception {
        // Granting CAMERA first lets the click launch the scanner straight away.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        _main = Robolectric.buildActivity(MainActivity.class).setup().get();

        scan(badge("{\"b\":\"12345678\",\"n\":\"Martin\",\"p\":\"Paul\",\"s\":\"Atelier Martin\"}"));
        // The result is handled asynchronously, so the test polls until the next screen has been
        // started.
        waitUntil(() -> shadowOf(_main).peekNextStartedActivity() != null);
        Intent opened = shadowOf(_main).getNextStartedActivity();
        assertEquals(CustomerActivity.class.getName(), opened.getComponent().getClassName());
        // The adapter finds the visitor by the value given under "b" in the badge.
        Customer saved = new CustomerAdapter(_main).getCustomer("12345678");
        assertNotNull(saved);
        assertEquals("Martin", saved.getLastname());
        // The opened screen receives the stored visitor's UUID as bytes, not the badge number.
        assertArrayEquals(UUIDUtils.toByteArray(saved.getId()), opened.getByteArrayExtra(CustomerActivity.BUNDLE_KEY_CUSTOMER_UUID));
        // After opening the visitor, the main activity's content changes to the history tab.
        waitUntil(() -> _main.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof HistoryFragment);

        // Returns to the Scan tab and waits for its button to be laid out again before scanning.
        _main.selectTab(ScanFragment.class);
        waitUntil(() -> _main.findViewById(R.id.btnScan) != null);
        // Same "b" value as before, so the visitor counts as already scanned; the null field
        // checks that a JSON null decodes without failing.
        scan(badge("{\"b\":\"12345678\",\"n\":\"Martin\",\"c\":null}")); // a field left null
        // Waits until the repeated scan has also started an activity, which marks it as handled
        // before the toast is read.
        waitUntil(() -> shadowOf(_main).peekNextStartedActivity() != null);
        assertEquals("Visiteur déjà scanné", ShadowToast.getTextOfLatestToast());
        // Still one stored visitor: the repeated badge was not inserted a second time.
        assertEquals(1, new CustomerAdapter(_main).getCustomers().size());
    }

    @Test
    public void unreadableCodeShowsTheErrorDialog() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        _main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A URL is neither Base64 nor gzip, so decoding fails.
        scan("https://example.com/not-a-badge");
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // A failed decode stores nothing.
        assertEquals(0, new CustomerAdapter(_main).getCustomers().size());
    }

    @Test
    public void refusedCameraShowsItsToast() throws Exception {
        // No permission is granted here, so the click has to request it.
        _main = Robolectric.buildActivity(MainActivity.class).setup().get();
        _main.findViewById(R.id.btnScan).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(_main).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, request.requestedPermissions);
        // The denial is delivered by calling the activity's callback directly, as the system would
        // after the prompt.
        _main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("L'accès à la caméra est nécessaire pour scanner un badge", ShadowToast.getTextOfLatestToast());
        // Discards at most one started activity, then requires the queue to be empty, so the
        // refusal launched nothing further.
        shadowOf(_main).getNextStartedActivity();
        assertEquals(null, shadowOf(_main).getNextStartedActivity());
    }
}
