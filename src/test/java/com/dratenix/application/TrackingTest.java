/*
 * Records a tracking session through Core and reads it back from the tracking file in the app's
 * files directory, one JSON object per line. Each record has a verb. The event record also carries
 * where it comes from, what it is on, and an identification block with the package name and Core's
 * installation id.
 */
package com.dratenix.application;

import static org.junit.Assert.assertEquals;

import com.dratenix.AppTest;
import com.fenlador.tracking.TrackingCodes;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * Core's tracking session and events, recorded by the Tracker with what Core tells of the app.
 */
public class TrackingTest extends AppTest {

    @Test
    public void sessionAndEventsAreRecorded() throws Exception {
        File file = new File(Core.getInstance().getFilesDir(), "tracking");
        // Starts from no file, so the line count covers only this session.
        file.delete();
        Core.startTrackingSession();
        // A second start while the session is open adds no line: three lines are expected, START,
        // the event and STOP.
        Core.startTrackingSession();
        Core.track(TrackingCodes.EVENT_AJOUT_CONTACT, TrackingCodes.ESPACE_FLASH, "12345678");
        Core.stopTrackingSession();

        List<String> lines = Files.readAllLines(file.toPath());
        assertEquals(3, lines.size());
        assertEquals("START", new JSONObject(lines.get(0)).getString("verb"));
        JSONObject contact = new JSONObject(lines.get(1));
        assertEquals("CON FLAS 12345678", contact.getString("verb") + " " + contact.getString("from") + " " + contact.getString("on"));
        assertEquals("com.dratenix.profieldevents", contact.getJSONObject("identification").getString("package_name"));
        assertEquals(Core.getInstance().getIdentity().exportStrings().get("installation_id"),
                contact.getJSONObject("identification").getString("installation_id"));
        assertEquals("STOP", new JSONObject(lines.get(2)).getString("verb"));
    }
}
