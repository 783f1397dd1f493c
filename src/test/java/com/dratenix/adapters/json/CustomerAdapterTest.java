/*
 * Checks that the JSON CustomerAdapter's Writer export, parsed back, holds the same keys and
 * values as its JSONObject export, for a visitor with an id, a scan date, a sync date and a last
 * name.
 */
package com.dratenix.adapters.json;

import static org.junit.Assert.assertEquals;

import com.dratenix.AppTest;
import com.dratenix.business.Customer;

import org.json.JSONObject;
import org.junit.Test;

import java.io.StringWriter;
import java.util.Date;
import java.util.Iterator;
import java.util.UUID;

/**
 * A visitor in short keys, written out as the JSONObject export writes it.
 */
public class CustomerAdapterTest extends AppTest {

    @Test
    public void writerExportHoldsTheSameValuesAsTheJsonObjectExport() throws Exception {
        Customer customer = new Customer();
        customer.setValue(Customer.KnownKeys.ID, UUID.randomUUID());
        customer.setValue(Customer.KnownKeys.DATE, new Date(1700000000000L));
        customer.setValue(Customer.KnownKeys.SYNC_DATE, new Date(1700003600000L));
        customer.setValue(Customer.KnownKeys.LASTNAME, "Martin");
        StringWriter out = new StringWriter();
        new CustomerAdapter().export(customer, out);

        JSONObject written = new JSONObject(out.toString());
        JSONObject exported = new CustomerAdapter().export(customer);
        // The sync date is written in whole seconds, so 1700003600000 ms comes out as 1700003600
        // under sd.
        assertEquals(1700003600L, written.getLong("sd"));
        assertEquals(exported.length(), written.length());
        for (Iterator<String> keys = exported.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Values are compared by their string form, with the key as the failure message.
            // Because the lengths are equal and get throws on an absent key, the two key sets must
            // match.
            assertEquals(key, exported.get(key).toString(), written.get(key).toString());
        }
    }
}
