/*
 * Covers JSONUtils conversion between maps and JSON, StringPool's reuse of equal strings, and
 * SupportSharedPreferences committing an editor.
 */
package com.fenlador.commons.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * JSONUtils, StringPool and SupportSharedPreferences.
 */
@RunWith(RobolectricTestRunner.class)
public class JSONUtilsTest {

    @Test
    public void strictCopyKeepsJsonValuesOnly() throws Exception {
        // LinkedHashMap keeps insertion order, so the expected JSON text has a fixed key order.
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("name", "PE");
        map.put("code", 12);
        map.put("ratio", 1.5f);
        map.put("none", null);
        map.put("list", Arrays.<Object>asList(1, "a", new Object()));
        JSONObject json = JSONUtils.toJSONStrict(map);
        // The Float and the plain Object are left out, while the null value stays as JSON null.
        assertEquals("{\"name\":\"PE\",\"code\":12,\"none\":null,\"list\":[1,\"a\"]}", json.toString());

        Map<String, Object> back = JSONUtils.toMap(json);
        // JSON null comes back as Java null.
        assertNull(back.get("none"));
        assertEquals(Arrays.asList(1, "a"), back.get("list"));
        assertTrue(JSONUtils.isEmptyObject(new JSONObject()));
    }

    @Test
    public void stringPoolHandsBackTheSameString() {
        StringPool pool = new StringPool();
        // Offset 1 and length 4 pick "name" out of "xnamex".
        String first = pool.get("xnamex".toCharArray(), 1, 4);
        assertEquals("name", first);
        // Equal characters from another array give the very same instance.
        assertSame(first, pool.get("name".toCharArray(), 0, 4));
    }

    @Test
    public void preferencesAreApplied() {
        Context context = RuntimeEnvironment.getApplication();
        // The edit is written through apply, and the value is read back from a fresh lookup of the
        // same file.
        SupportSharedPreferences.apply(context.getSharedPreferences("test", Context.MODE_PRIVATE).edit().putString("k", "v"));
        assertEquals("v", context.getSharedPreferences("test", Context.MODE_PRIVATE).getString("k", null));
    }
}
