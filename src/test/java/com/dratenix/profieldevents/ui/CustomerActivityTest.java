/*
 * Opens CustomerActivity on a visitor saved through the database CustomerAdapter and checks its
 * field rows, found by ids that come from the visitor's keys. A visitor without a sync date can be
 * edited, except for its last name. Ending the action mode saves the edit, shows a toast and
 * finishes; a failed save shows an error toast and leaves the card open. With a sync date, the
 * fields are disabled.
 */
package com.dratenix.profieldevents.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.text.InputType;
import android.support.v7.view.ActionMode;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dratenix.AppTest;
import com.dratenix.adapters.database.CustomerAdapter;
import com.dratenix.business.Customer;
import com.dratenix.profieldevents.R;
import com.fenlador.commons.util.UUIDUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A visitor's card: its visible fields in order, edited while not synced, saved when the action
 * mode closes.
 */
public class CustomerActivityTest extends AppTest {

    /**
     * Saves a visitor with a badge, a last name, an empty first name and the given sync date,
     * where null means not synced yet; its id is what opens the card.
     */
    private static Customer scanned(Date synced) {
        Customer customer = new Customer();
        customer.setValue(Customer.KnownKeys.BADGE_ID, "12345678");
        customer.setValue(Customer.KnownKeys.LASTNAME, "Martin");
        customer.setValue(Customer.KnownKeys.FIRSTNAME, "");
        customer.setValue(Customer.KnownKeys.SYNC_DATE, synced);
        new CustomerAdapter(RuntimeEnvironment.getApplication()).saveCustomer(customer);
        return customer;
    }

    /**
     * The visitor is passed as its UUID in bytes, and the wait holds until the field rows have
     * been added.
     */
    private static CustomerActivity open(Customer customer) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CustomerActivity.class)
                .putExtra(CustomerActivity.BUNDLE_KEY_CUSTOMER_UUID, UUIDUtils.toByteArray(customer.getId()));
        CustomerActivity activity = Robolectric.buildActivity(CustomerActivity.class, intent).setup().get();
        waitUntil(() -> ((ViewGroup) activity.findViewById(R.id.svCustomerFields)).getChildCount() > 0);
        return activity;
    }

    /**
     * Lists each row's label, top to bottom.
     */
    private static List<String> labels(CustomerActivity activity) {
        ViewGroup fields = activity.findViewById(R.id.svCustomerFields);
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < fields.getChildCount(); i++) {
            labels.add(((TextView) fields.getChildAt(i).findViewById(R.id.txtName)).getText().toString());
        }
        return labels;
    }

    /**
     * A row's view id is its key's intVal, so the field is found through the row, then through its
     * value editor.
     */
    private static EditText field(CustomerActivity activity, Customer.KnownKeys key) {
        return activity.findViewById(R.id.svCustomerFields).findViewById(key.intVal()).findViewById(R.id.edtValue);
    }

    @Test
    public void editsAndSavesAVisitorNotYetSynced() throws Exception {
        Customer customer = scanned(null);
        CustomerActivity activity = open(customer);
        List<String> labels = labels(activity);
        assertEquals("[Date du scan, Société, Nom, Prénom, Fonction, Note 1, Note 2, Code postal]", labels.toString());
        assertFalse(field(activity, Customer.KnownKeys.LASTNAME).isEnabled());
        // The custom field takes plain text; the mask drops the flags and keeps only the input
        // class.
        assertEquals(InputType.TYPE_CLASS_TEXT, field(activity, Customer.KnownKeys.CUSTOM_1).getInputType() & InputType.TYPE_MASK_CLASS);
        field(activity, Customer.KnownKeys.FIRSTNAME).setText("Paul");
        closeMode(activity);
        assertEquals("Modification enregistrée !", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertEquals("Paul", new CustomerAdapter(activity).getCustomer(customer.getId()).getFirstname());
    }

    /**
     * Ends the private action mode directly, since ending it is what triggers the save.
     */
    private static void closeMode(CustomerActivity activity) throws Exception {
        Field mode = CustomerActivity.class.getDeclaredField("_mode"); // its done button
        mode.setAccessible(true);
        ((ActionMode) mode.get(activity)).finish();
    }

    @Test
    public void failedSaveSaysSoAndStaysOpen() throws Exception {
        CustomerActivity activity = open(scanned(null));
        field(activity, Customer.KnownKeys.FIRSTNAME).setText("Paul");
        // Drops the customers table of the PE database under the open card, so the save on closing
        // has nothing to write to.
        SQLiteDatabase store = activity.openOrCreateDatabase("PE", Context.MODE_PRIVATE, null);
        store.execSQL("DROP TABLE customers");
        store.close();
        closeMode(activity);
        assertEquals("Erreur lors de la sauvegarde", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void syncedVisitorIsLocked() throws Exception {
        // Any sync date locks the card, including the first name that a visitor not yet synced can
        // edit.
        CustomerActivity activity = open(scanned(new Date()));
        assertFalse(field(activity, Customer.KnownKeys.FIRSTNAME).isEnabled());
        assertFalse(field(activity, Customer.KnownKeys.SOCIETY).isEnabled());
    }
}
