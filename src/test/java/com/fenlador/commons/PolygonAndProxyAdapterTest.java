/*
 * Exercises Polygon parsing, scaling and point containment, and ProxyAdapter delegating data,
 * views and change notifications to the adapter it wraps.
 */
package com.fenlador.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.DataSetObserver;
import android.graphics.Point;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PolygonAndProxyAdapterTest {

    @Test
    public void parsedPolygonHasItsVerticesAndContainsItsInside() {
        // Scale 2 doubles every coordinate: "40,0" becomes (80,0), so the triangle spans (0,0),
        // (80,0) and (0,80).
        Polygon triangle = Polygon.parse("0,0 40,0 0,40", 2);
        assertEquals(3, triangle.getNbPoints());
        assertEquals(new Point(80, 0), triangle.getPoint(1));
        assertEquals(2, triangle.getScaleApplied());
        assertTrue(triangle.contains(10, 10));
        // (70,70) has x+y = 140, beyond the hypotenuse x+y = 80, so it lies outside.
        assertFalse(triangle.contains(70, 70));
        // Two vertices enclose no area, so even a point on the segment is not contained.
        assertFalse(Polygon.parse("0,0 40,0").contains(10, 0));
    }

    @Test
    public void proxyAdapterHandsEveryCallOn() {
        ArrayAdapter<String> wrapped = new ArrayAdapter<String>(RuntimeEnvironment.getApplication(),
                android.R.layout.simple_list_item_1, new ArrayList<String>(Arrays.asList("a", "b")));
        ProxyAdapter proxy = new ProxyAdapter(wrapped);
        final int[] changes = {0};
        // The observer is registered on the proxy, yet it must hear changes made to the wrapped
        // adapter.
        proxy.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        // ArrayAdapter.add notifies its observers by default, so exactly one change reaches the
        // counter.
        wrapped.add("c");
        assertEquals(1, changes[0]);
        assertEquals(3, proxy.getCount());
        assertSame("c", proxy.getItem(2));
        // The view comes from the wrapped adapter's simple_list_item_1 layout, a TextView holding
        // the item.
        assertEquals("b", ((TextView) proxy.getView(1, null, null)).getText().toString());
    }
}
