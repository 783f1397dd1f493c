/*
 * Lists every customer from CustomerAdapter, reloading in the background on each start and
 * whenever the table-changed broadcast arrives while the fragment is started. A tap opens that
 * customer's edit screen, passing its UUID as bytes. A long press instead opens a contextual
 * action mode that switches the list to multiple choice; taps then toggle checks and update a
 * count in the subtitle. A menu action deletes the checked customers in a background task behind a
 * progress dialog, then finishes the mode, which clears the choices and returns the list to
 * no-choice mode.
 */
package com.dratenix.profieldevents.ui.fragments;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v7.view.ActionMode;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlador.commons.util.UUIDUtils;
import com.dratenix.adapters.database.Adapter;
import com.dratenix.adapters.database.CustomerAdapter;
import com.dratenix.business.Customer;
import com.dratenix.profieldevents.R;
import com.dratenix.profieldevents.ui.CustomerActivity;
import com.dratenix.profieldevents.ui.MainActivity;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Gere l'affichage de tous les clients et la suppression de visiteurs.
 */
public class HistoryFragment extends ListFragment implements ActionMode.Callback, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {


  /**
   * A new receiver is created and registered on each onStart and unregistered in onStop, so
   * broadcast reloads happen only while the fragment is started.
   */
  private BroadcastReceiver _dbBroadCastReceiver = null;

  /**
   * Created once in onCreate over an empty list; loadData replaces its contents, and
   * onActivityCreated attaches it to the list.
   */
  private CustomerArrayAdapter _customerListAdapter = null;
  /**
   * Taken from the inflated layout in onCreateView and null before that, hence the check in
   * onActivityCreated.
   */
  private ListView _lstCustomers = null;

  /**
   * Non-null only while the selection mode is open; while it is set, taps count selections instead
   * of opening a record.
   */
  private ActionMode _mode = null;

  public static HistoryFragment newInstance() {
    return new HistoryFragment();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    _customerListAdapter = new CustomerArrayAdapter(getActivity(), R.layout.listitem_customer, new ArrayList<Customer>());
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    if (_lstCustomers != null) {
      _lstCustomers.setAdapter(_customerListAdapter);
      _lstCustomers.setItemsCanFocus(true);
      _lstCustomers.setOnItemClickListener(this);
      _lstCustomers.setOnItemLongClickListener(this);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View rootView = inflater.inflate(R.layout.fragment_history, container, false);

    _lstCustomers = (ListView) rootView.findViewById(android.R.id.list);

    return rootView;
  }

  @Override
  public void onStart() {
    super.onStart();

    loadData();


    _dbBroadCastReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        loadData();
      }
    };

    // Every matching broadcast triggers a full reload through loadData.
    getActivity().registerReceiver(_dbBroadCastReceiver, new IntentFilter(Adapter.INTENT_ACTION_TABLE_CONTENT_CHANGED));

  }

  @Override
  public void onStop() {
    super.onStop();

    getActivity().unregisterReceiver(_dbBroadCastReceiver);

  }

  @Override
  public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
    // The array can hold positions whose value is false, such as rows checked and then unchecked.
    // Only true entries are copied: with {2: true, 5: false, 7: true}, size is 3 and the array
    // ends as [row 2, row 7, null].
    SparseBooleanArray array = _lstCustomers.getCheckedItemPositions();
    int size = array.size();
    Customer[] deletedCustomers = new Customer[size];
    int j = 0;
    for (int i = 0; i < size; i++) {
      if (array.valueAt(i)) {
        deletedCustomers[j] = ((CustomerArrayAdapter) _lstCustomers.getAdapter()).getItem(array.keyAt(i));
        j++;
      }
    }

    // The null slots left by false entries are passed along and skipped in doInBackground.
    new AsyncTask<Customer, Integer, Void>() {

      ProgressDialog _pd = null;

      @Override
      protected void onPreExecute() {
        // Not indeterminate and not cancelable, so the dialog stays up until onPostExecute
        // dismisses it.
        _pd = ProgressDialog.show(getActivity(), "Suppression", "Suppression des visiteurs sélectionnés en cours...", false, false);
      }

      @Override
      protected void onProgressUpdate(Integer... values) {
        // Progress is sent as (done, total) and shown as a percentage; the check guards the
        // division when nothing is selected.
        if (values[1] > 0) {
          // Example: values (3, 4) give 3 * 100 / 4 = 75; multiplying first keeps integer division
          // from rounding every partial fraction down to 0.
          _pd.setProgress(values[0] * 100 / values[1]);
        }
      }

      @Override
      protected Void doInBackground(Customer... params) {
        // n counts every slot, null ones included, so it can exceed the number of deletions.
        int n = params.length;
        publishProgress(0, n);
        CustomerAdapter ca = new CustomerAdapter(getActivity());
        for (int i = 0; i < n; i++) {
          Customer c = params[i];
          if (c != null) {
            // Deletes by id, one customer at a time on the background thread; progress is
            // published only after an actual deletion.
            ca.deleteCustomer(c.getId());
            publishProgress(i + 1, n);
          }
        }
        return null;
      }

      @Override
      protected void onPostExecute(Void aVoid) {
        if (_pd != null) {
          _pd.dismiss();
          _pd = null;
        }

        // Finishing the mode runs onDestroyActionMode, which clears the checks and leaves
        // selection mode.
        if (_mode != null) {
          _mode.finish();
        }

      }
    }.execute(deletedCustomers);
    // Any item of the menu starts the deletion; the item's id is not checked.
    return true;
  }

  @Override
  public boolean onCreateActionMode(ActionMode mode, Menu menu) {
    _mode = mode;
    _mode.setTitle("Sélection");

    _lstCustomers.setItemsCanFocus(true);
    // Multiple choice makes taps toggle the checked state that onActionItemClicked and
    // updateModeTitle read.
    _lstCustomers.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

    mode.getMenuInflater().inflate(R.menu.history_context_menu, menu);

    return true;
  }

  @Override
  public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

    // False: the menu inflated in onCreateActionMode is never changed afterwards.
    return false;
  }

  @Override
  public void onDestroyActionMode(ActionMode mode) {
    // Cleared first, so from now on taps open records instead of counting selections.
    _mode = null;
    // retour au mode sans selection apres un court delai
    _lstCustomers.clearChoices();
    _lstCustomers.setItemsCanFocus(false);
    _lstCustomers.postDelayed(new Runnable() {
      @Override
      public void run() {
        _lstCustomers.setChoiceMode(ListView.CHOICE_MODE_NONE);
      }
    }, 10);
    ((CustomerArrayAdapter) _lstCustomers.getAdapter()).notifyDataSetChanged();
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // en cours de sélection => mise a jour du titre uniquement
    if (_mode != null) {
      updateModeTitle();
    }
    // sinon ouverture de la fiche du visiteur
    else {
      Intent dataEditor = new Intent(getActivity(), CustomerActivity.class);
      // The UUID is sent as bytes, the form CustomerActivity reads back.
      dataEditor.putExtra(CustomerActivity.BUNDLE_KEY_CUSTOMER_UUID, UUIDUtils.toByteArray(((CustomerArrayAdapter) getListView().getAdapter()).getItem(position).getId()));
      startActivity(dataEditor);
    }
  }

  @Override
  public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

    ((MainActivity) getActivity()).startSupportActionMode(this);
    // The long-pressed row becomes the first checked item and the subtitle counts it; returning
    // true consumes the press, so no item click follows.
    _lstCustomers.setItemChecked(position, true);
    updateModeTitle();
    return true;
  }

  /**
   * Counts only entries set to true, since getCheckedItemPositions can keep unchecked positions;
   * for example {0: true, 3: false} gives the subtitle 1 clients.
   */
  private void updateModeTitle() {
    if (_mode != null) {
      int selected = 0;
      SparseBooleanArray array = _lstCustomers.getCheckedItemPositions();
      int size = array.size();
      for (int i = 0; i < size; i++) {
        if (array.valueAt(i)) selected++;
      }
      _mode.setSubtitle(String.format("%d clients", selected));
    }
  }

  /**
   * Shows each customer's label, society, scan date and sync icon; getItem reads the list given at
   * construction, the one loadData clears and refills.
   */
  private class CustomerArrayAdapter extends ArrayAdapter<Customer> {
    private class CustomerViewHolder {
      public TextView txtCustomerSociety = null;
      public TextView txtCustomerLibelle = null;
      public TextView txtCustomerScanDate = null;
      public ImageView imgSynced = null;
    }

    private int _layout = 0;
    private List<Customer> _customers = null;

    public CustomerArrayAdapter(Context context, int resource, List<Customer> objects) {
      super(context, resource, objects);

      _layout = resource;
      _customers = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      if (convertView == null) {
        LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = vi.inflate(_layout, parent, false);
        CustomerViewHolder cvh = new CustomerViewHolder();
        cvh.txtCustomerSociety = (TextView) convertView.findViewById(R.id.txtCustomerSociety);
        cvh.txtCustomerLibelle = (TextView) convertView.findViewById(R.id.txtCustomerLibelle);
        cvh.txtCustomerScanDate = (TextView) convertView.findViewById(R.id.txtCustomerScanDate);
        cvh.imgSynced = (ImageView) convertView.findViewById(R.id.imgSynced);
        convertView.setTag(cvh);
      }
      CustomerViewHolder cvh = (CustomerViewHolder) convertView.getTag();
      Customer cust = getItem(position);
      cvh.txtCustomerLibelle.setText(cust.toString());
      cvh.txtCustomerSociety.setText(cust.getSociety());
      // Formatted as short date plus short time in the device's default locale.
      cvh.txtCustomerScanDate.setText(
        SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT, Locale.getDefault()).format(cust.getDate())
      );

      // A record with no society, first name or last name shows the empty-badge string in the
      // society field; otherwise that field is hidden when the society is empty. Example: empty
      // society with a last name set gives a hidden society field.
      if (TextUtils.isEmpty(cust.getSociety())
        && TextUtils.isEmpty(cust.getFirstname())
        && TextUtils.isEmpty(cust.getLastname())) {
        cvh.txtCustomerSociety.setText(getContext().getString(R.string.frg_history_item_empty_badge));
        cvh.txtCustomerSociety.setVisibility(View.VISIBLE);
      } else {
        cvh.txtCustomerSociety.setVisibility(TextUtils.isEmpty(cust.getSociety()) ? View.GONE : View.VISIBLE);
      }
      // The sync icon shows only once a sync date is set.
      cvh.imgSynced.setVisibility(cust.getSyncDate() == null ? View.GONE : View.VISIBLE);


      return convertView;
    }

    @Override
    public Customer getItem(int position) {
      return _customers.get(position);
    }
  }

  /**
   * Reads all customers off the UI thread and swaps them into the existing adapter, so the list
   * keeps its adapter and listeners across reloads.
   */
  private void loadData() {
    new AsyncTask<Void, Void, List<Customer>>() {
      // Held weakly so the pending task does not keep the list view alive; if the view is gone by
      // onPostExecute, the result is dropped.
      WeakReference<ListView> wlv = new WeakReference<ListView>(_lstCustomers);

      @Override
      protected List<Customer> doInBackground(Void... voids) {
        return new CustomerAdapter(getActivity()).getCustomers();
      }

      @Override
      protected void onPostExecute(List<Customer> customers) {
        ListView lv = wlv.get();
        if (lv != null) {
          CustomerArrayAdapter adapter = (CustomerArrayAdapter) lv.getAdapter();
          // Clearing and adding replaces the whole list; notifyDataSetChanged then redraws the
          // rows once.
          adapter.clear();
          for (Customer c : customers) {
            adapter.add(c);
          }
          adapter.notifyDataSetChanged();
        }
      }
    }.execute();
  }

}
