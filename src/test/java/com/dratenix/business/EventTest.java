/*
 * Writes an Event to a Parcel and reads it back through CREATOR, once with a logo and once with
 * none, and expects the name and logo to survive.
 */
package com.dratenix.business;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import com.dratenix.AppTest;

import org.junit.Test;

public class EventTest extends AppTest {

    @Test
    public void survivesAParcelRoundTrip() {
        Event event = new Event();
        event.setName("Salon des Métiers 2026");
        // With its logo, then without one.
        for (String logo : new String[] {"http://localhost/logo.png", null}) {
            event.setLogo(logo);
            Parcel parcel = Parcel.obtain();
            event.writeToParcel(parcel, 0);
            // Rewinds the parcel so CREATOR reads from the first value written.
            parcel.setDataPosition(0);
            Event copy = Event.CREATOR.createFromParcel(parcel);
            assertEquals("Salon des Métiers 2026", copy.getName());
            assertEquals(event.getLogo(), copy.getLogo());
        }
    }
}
