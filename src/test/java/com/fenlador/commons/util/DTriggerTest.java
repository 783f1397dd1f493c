/*
 * Tests DTrigger's static registry of message channels. main() and with(object) hand out channels,
 * listeners can filter by message name, and UI-thread delivery goes through a Handler that must be
 * set beforehand. The receiver records each message with its data count and whether it ran on the
 * main looper, and the @After step resets the shared static state between tests.
 */
package com.fenlador.commons.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DTriggerTest {
    private final List<String> _received = new ArrayList<String>();
    private final DTrigger.DTriggerReceiver _receiver = new DTrigger.DTriggerReceiver() {
        @Override
        public void onTriggerMessage(DTrigger t, String message, Object... data) {
            _received.add(message + (data != null ? data.length : "") + (Looper.myLooper() == Looper.getMainLooper() ? "@ui" : ""));
        }
    };

    /**
     * DTrigger keeps static state, so every channel and the UI handler are cleared before the next
     * test.
     */
    @After
    public void destroy() {
        DTrigger.destroyAll();
        DTrigger.unsetUIThreadHandler();
    }

    @Test
    public void listenersGetTheMessagesTheyFilter() {
        // The main channel only passes a and b; the channel tied to this test passes every
        // message.
        DTrigger.main().addListener(_receiver, "a", "b");
        DTrigger.with(this).addListener(_receiver);
        DTrigger.main().trigger("a", 1, 2);
        // c is outside main's filter and is dropped.
        DTrigger.main().trigger("c");
        DTrigger.with(this).trigger("c");
        DTrigger.main().deleteListener(_receiver);
        // Sent after the listener was removed, so nothing is recorded.
        DTrigger.main().trigger("b");
        assertEquals("[a2@ui, c@ui]", _received.toString());
        // MSG joins the class name and the text with a colon.
        assertEquals(DTrigger.MSG(String.class, "x"), "java.lang.String:x");
    }

    @Test
    public void destroyedTriggerIsReplacedByAFreshOne() {
        DTrigger.with(this).addListener(_receiver);
        DTrigger.destroyAll();
        // After destroyAll, with(this) gives a new channel for the same object; a single record
        // shows the earlier listener was not carried over.
        DTrigger.with(this).addListener(_receiver);
        assertSame(this, DTrigger.with(this).getAssociatedObject());
        DTrigger.with(this).trigger("again");
        assertEquals("[again@ui]", _received.toString());
    }

    @Test
    public void uiThreadMessagesFromAnotherThreadArePosted() throws Exception {
        // A Handler on the main looper lets messages from other threads be posted there.
        DTrigger.setUIThreadHandler(new Handler(Looper.getMainLooper()));
        DTrigger.main().addListenerOnUIThread(_receiver);
        Thread worker = new Thread(() -> DTrigger.main().trigger("later"));
        worker.start();
        worker.join();
        // Right after join nothing is recorded, because the message sits in the main looper's
        // queue.
        assertEquals("[]", _received.toString());
        // Running the queued work delivers the message on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[later@ui]", _received.toString());
    }

    @Test(expected = DTrigger.DTriggerUIThreadHandlerNotSetException.class)
    public void uiThreadMessageWithoutHandlerFails() throws Throwable {
        DTrigger.main().addListener(_receiver);
        Throwable[] thrown = {null};
        Thread worker = new Thread(() -> {
            try {
                DTrigger.main().triggerOnUIThread("x");
            } catch (Throwable t) {
                thrown[0] = t;
            }
        });
        worker.start();
        worker.join();
        // Rethrows the worker's exception on the test thread; if nothing was thrown, throw null
        // raises a NullPointerException and the test fails.
        throw thrown[0];
    }
}
