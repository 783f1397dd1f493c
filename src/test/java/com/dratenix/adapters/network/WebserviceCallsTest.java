/*
 * Runs the network adapters and UserManager against the stub webservice, waiting for their
 * asynchronous answers. Answer is the delegate for the adapter calls: it stores the result and any
 * exception, and lets the test block until the call completes. The event-info tests also rewrite
 * the adapter's cached answer file and cut the network through Robolectric, to see which answer
 * wins online and which offline.
 */
package com.dratenix.adapters.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.dratenix.AppTest;
import com.dratenix.adapters.network.exception.NetworkAdapterException;
import com.dratenix.application.Core;
import com.dratenix.business.Badge;
import com.dratenix.business.Customer;
import com.dratenix.business.Event;
import com.dratenix.business.exception.BadgeException;
import com.dratenix.profieldevents.user.UserManager;
import com.fenlador.application.Identifiable;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.zip.GZIPOutputStream;

/**
 * The account, badge, visitor and event calls against the stub webservice.
 */
public class WebserviceCallsTest extends AppTest {

    /**
     * Keeps what the adapter answered, as a screen would.
     */
    private static class Answer<T> implements Adapter.Delegate<Void, T> {
        T result;
        Exception exception;
        boolean done;

        /**
         * Blocks until downloadDidComplete has run, since only it sets done. A failure recorded by
         * downloadDidFinishWithException does not end the wait, so tests that read exception after
         * await need the call to complete as well.
         */
        T await() throws Exception {
            waitUntil(() -> done);
            return result;
        }

        /**
         * Context, identity and webservice address all come from Core, so the adapters reach the
         * same webservice the app is set to.
         */
        public Context getContext() { return Core.getInstance(); }
        public Identifiable getIdentifiable() { return Core.getInstance(); }
        public String getWSProtocolAndHost() { return Core.getInstance().getWebserviceURL().toString(); }
        public void downloadDidBegin(Adapter adapter, HashMap<String, Object> data) {}
        public void downloadProgressChanged(Adapter adapter, HashMap<String, Object> data, Void... values) {}
        public void downloadDidFinishWithException(Adapter adapter, HashMap<String, Object> data, Exception e) { exception = e; }
        public void downloadDidComplete(Adapter adapter, HashMap<String, Object> data, T result) {
            this.result = result;
            done = true;
        }
    }

    @Test
    public void accountCountsDevicesThenLogsOut() throws Exception {
        startWebservice();
        UserManager users = UserManager.getInstance(Core.getInstance());
        // Logs in without a delegate, then polls the manager's state instead of waiting for a
        // callback.
        users.login("exposant", "secret", false, null);
        waitUntil(users::isLoggedIn);
        users.getNbDevicesLeft(null);
        // The stub reports 3 devices left, and the no-argument getter reads the value the request
        // stored.
        waitUntil(() -> users.getNbDevicesLeft() == 3);
        users.logout(null);
        // Logout is complete only once the manager is logged out and the session id held in
        // Adapter is cleared.
        waitUntil(() -> !users.isLoggedIn() && Adapter._sessionId == null);

        // Refused without a session: the count's own failure callback is called, not logout's.
        final String[] called = {null};
        users.getNbDevicesLeft(new UserManager.Delegate() {
            public void loginFinished(UserManager um) { called[0] = "loginFinished"; }
            public void loginFinishedWithException(UserManager um, Exception e) { called[0] = "loginFinishedWithException"; }
            public void logoutFinished(UserManager um) { called[0] = "logoutFinished"; }
            public void logoutFinishedWithException(UserManager um, Exception e) { called[0] = "logoutFinishedWithException"; }
            public void getNbDevicesLeftFinished(UserManager um) { called[0] = "getNbDevicesLeftFinished"; }
            public void getNbDevicesLeftFinishedWithException(UserManager um, Exception e) { called[0] = "getNbDevicesLeftFinishedWithException"; }
        });
        waitUntil(() -> called[0] != null);
        assertEquals("getNbDevicesLeftFinishedWithException", called[0]);
    }

    @Test
    public void badgeIsCheckedThenValidated() throws Exception {
        startWebservice();
        Badge badge = new Badge("12345678");
        // The stub knows this badge, so the check fills in the holder's name, but the badge is not
        // validated yet and the check answers false.
        Answer<Boolean> checked = new Answer<Boolean>();
        new BadgeAdapter().checkBadge(checked, badge);
        assertFalse(checked.await());
        assertEquals("Paul Martin", badge.getDisplayName());
        assertEquals(Badge.State.INVALID, badge.getState());

        Answer<Boolean> validated = new Answer<Boolean>();
        new BadgeAdapter().validateBadge(validated, badge);
        assertTrue(validated.await());
        // A new Badge with the same code checks as valid and has a validation date, so the
        // validation is kept by the webservice, not by the Badge object.
        Badge again = new Badge("12345678");
        Answer<Boolean> rechecked = new Answer<Boolean>();
        new BadgeAdapter().checkBadge(rechecked, again);
        assertTrue(rechecked.await());
        assertEquals(Badge.State.VALID, again.getState());
        assertNotNull(again.getValidationDate());

        Answer<Boolean> unknown = new Answer<Boolean>();
        new BadgeAdapter().checkBadge(unknown, new Badge("99999999"));
        unknown.await();
        // An unknown code ends in a NetworkAdapterException whose first message names the code.
        assertEquals("Badge inconnu : 99999999", ((NetworkAdapterException) unknown.exception).getMessages().get(0));
        try {
            // A four-digit code, unlike the eight-digit ones above, is refused by a BadgeException
            // thrown straight from validateBadge, before any answer is awaited.
            new BadgeAdapter().validateBadge(new Answer<Boolean>(), new Badge("1234"));
            fail();
        } catch (BadgeException e) {
            assertEquals(BadgeException.Type.CODE_INVALID, e.getType());
        }
    }

    @Test
    public void visitorIsFetchedByItsBadge() throws Exception {
        startWebservice();
        Answer<Customer> answer = new Answer<Customer>();
        new CustomerAdapter().getCustomer(answer, new Badge("87654321"));
        Customer customer = answer.await();
        assertEquals("Durand", customer.getLastname());
        assertEquals("87654321", customer.getBadgeId());
        assertNull(answer.exception);
    }

    @Test
    public void eventInfoIsCachedWhileFresh() throws Exception {
        startWebservice();
        Answer<Event> online = new Answer<Event>();
        new EventInfoAdapter().getEventInfo(online);
        assertEquals("Salon des Métiers 2026", online.await().getName());

        // With the webservice stopped, the second call is answered from the cache the first call
        // filled, name and logo included, with no exception.
        stopWebservice();
        Answer<Event> cached = new Answer<Event>();
        new EventInfoAdapter().getEventInfo(cached);
        assertEquals("Salon des Métiers 2026", cached.await().getName());
        assertEquals("http://localhost/logo.png", cached.result.getLogo().toString());
        assertNull(cached.exception);
    }

    /**
     * Fetches the event info and checks how it failed: the type of a NetworkAdapterException,
     * otherwise the exception itself. Passing null therefore succeeds only when no exception was
     * reported. Returns the event answered, which may be null.
     */
    private static Event eventInfo(NetworkAdapterException.Type failure) throws Exception {
        Answer<Event> answer = new Answer<Event>();
        new EventInfoAdapter().getEventInfo(answer);
        Event event = answer.await();
        assertEquals(failure, answer.exception instanceof NetworkAdapterException
                ? ((NetworkAdapterException) answer.exception).getType() : answer.exception);
        return event;
    }

    /**
     * Writes the JSON, gzip-compressed as UTF-8, over the given file, replacing the cached answer
     * the adapter will read.
     */
    private static void cache(File file, String json) throws Exception {
        GZIPOutputStream gzip = new GZIPOutputStream(new FileOutputStream(file));
        gzip.write(json.getBytes("UTF-8"));
        gzip.close();
    }

    @Test
    public void staleCacheGivesWayOnlineAndAnswersOffline() throws Exception {
        startWebservice();
        eventInfo(null);
        // The first call has filled the cache, and the test takes the first file listed in the
        // cache directory as that answer.
        File cached = Core.getInstance().getCacheDir().listFiles()[0];
        // A validity date far in the past makes the cached answer stale.
        String meta = "\"meta\": {\"api_version\": 3, \"validity_date\": \"2000-01-01T00:00:00+0000\"}";
        String stale = "\"get_event_info\": {\"result\": {\"event_name\": \"Salon 2000\"}}";
        // Online, a stale answer, its meta first or last, gives way to the webservice's.
        for (String json : new String[] {"{" + meta + ", " + stale + "}", "{" + stale + ", " + meta + "}"}) {
            cache(cached, json);
            assertEquals("Salon des Métiers 2026", eventInfo(null).getName());
        }

        // Offline, the stale answer is all there is; without it, there is no data.
        ConnectivityManager network = (ConnectivityManager) Core.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the app counts as offline, so the adapter answers from its cache.
        shadowOf(network).setActiveNetworkInfo(null);
        cache(cached, "{" + meta + ", " + stale + "}");
        assertEquals("Salon 2000", eventInfo(null).getName());
        assertTrue(cached.delete());
        // With no cache and no network, the call reports NO_DATA_EXCEPTION and yields no event.
        assertNull(eventInfo(NetworkAdapterException.Type.NO_DATA_EXCEPTION));
    }

    /**
     * The th-TH qualifier runs the login under a Thai locale, where Java's default Calendar is
     * Buddhist, with a year 543 ahead. The token saved by this login must still count as valid.
     */
    @Test
    @Config(qualifiers = "th-rTH")
    public void tokenOfALoginUnderAThaiLocaleIsValid() throws Exception {
        startWebservice();
        UserManager users = UserManager.getInstance(Core.getInstance());
        users.login("exposant", "secret", true, null);
        waitUntil(users::isLoggedIn);
        assertTrue(users.getSavedLoginInfo().isTokenValid());
    }
}
