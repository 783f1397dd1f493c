/*
 * Saves visitors through the database CustomerAdapter while MainActivity is up, then checks the
 * History tab's list. It covers the rows in scan order, the reload when a visitor is added, the
 * CustomerActivity opened by a tap, and the deletion of a long-press selection.
 */
package com.dratenix.profieldevents.ui.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dratenix.AppTest;
import com.dratenix.adapters.database.CustomerAdapter;
import com.dratenix.business.Customer;
import com.dratenix.profieldevents.R;
import com.dratenix.profieldevents.ui.CustomerActivity;
import com.dratenix.profieldevents.ui.MainActivity;
import com.fenlador.commons.util.UUIDUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Date;

/**
 * The History tab: the stored visitors, reloaded when the table changes, opened by a tap and
 * deleted from the selection's action mode.
 */
public class HistoryFragmentTest extends AppTest {

    /**
     * Saves a visitor with the given badge, last name, society and sync date; a null sync date
     * shows in the list as not synced.
     */
    private static Customer save(MainActivity main, String badge, String lastname, String society, Date synced) throws Exception {
        Thread.sleep(5); // the list is in scan order
        Customer customer = new Customer();
        customer.setValue(Customer.KnownKeys.BADGE_ID, badge);
        customer.setValue(Customer.KnownKeys.LASTNAME, lastname);
        customer.setValue(Customer.KnownKeys.SOCIETY, society);
        customer.setValue(Customer.KnownKeys.SYNC_DATE, synced);
        new CustomerAdapter(main).saveCustomer(customer);
        return customer;
    }

    /**
     * Builds a row's view straight from the list adapter, without depending on which rows the
     * ListView has laid out.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void listsOpensAndDeletesVisitors() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Customer martin = save(main, "11111111", "Martin", "Atelier Martin", null);
        // A synced visitor with neither a last name nor a society.
        save(main, "22222222", null, null, new Date());
        main.selectTab(HistoryFragment.class);
        waitUntil(() -> main.findViewById(android.R.id.list) != null
                && ((ListView) main.findViewById(android.R.id.list)).getAdapter().getCount() == 2);
        ListView list = main.findViewById(android.R.id.list);

        // Martin was saved first, so his row comes first: the label " Martin " with its spaces,
        // his society, and no synced icon.
        assertEquals(" Martin ", ((TextView) row(list, 0).findViewById(R.id.txtCustomerLibelle)).getText().toString());
        assertEquals("Atelier Martin", ((TextView) row(list, 0).findViewById(R.id.txtCustomerSociety)).getText().toString());
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.imgSynced).getVisibility());
        // The row of the visitor with no name or society shows Badge vide in the society line,
        // together with its synced icon.
        assertEquals("Badge vide", ((TextView) row(list, 1).findViewById(R.id.txtCustomerSociety)).getText().toString());
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.imgSynced).getVisibility());

        // Saving while the tab is shown makes the list reload, now with three rows.
        save(main, "33333333", "Durand", null, null);
        waitUntil(() -> list.getAdapter().getCount() == 3);

        list.performItemClick(null, 0, 0);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(CustomerActivity.class.getName(), opened.getComponent().getClassName());
        // The tap passes the visitor's UUID in bytes under customerUUID.
        assertArrayEquals(UUIDUtils.toByteArray(martin.getId()), opened.getByteArrayExtra("customerUUID"));

        HistoryFragment history = (HistoryFragment) main.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The long press on Martin's row opens the selection, the tap on Durand's row adds it, and
        // the action, passed no mode or item, deletes both. Only the synced visitor is left, in
        // the list and in the database.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        list.performItemClick(null, 2, 0);
        history.onActionItemClicked(null, null);
        waitUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals(1, new CustomerAdapter(main).getCustomers().size());
        assertEquals(null, new CustomerAdapter(main).getCustomer(martin.getId()));
    }
}
