/*
 * Shows one customer record as a list of label and edit-field rows, one per visible known key, and
 * keeps the screen in a contextual action mode while editing. The record is loaded in the
 * background from the UUID bytes in the activity intent. Rows are editable only while that mode is
 * open and the key is not read-only. Each enabled field carries a watcher that writes edits
 * straight into the loaded Customer and sets the changed flag. Closing the mode is the save step:
 * changed data is written with CustomerAdapter and the activity finishes, or on failure the mode
 * is reopened so editing goes on.
 */
package com.dratenix.profieldevents.ui.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.support.v7.view.ActionMode;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlador.commons.util.UUIDUtils;
import com.dratenix.adapters.database.CustomerAdapter;
import com.dratenix.application.Core;
import com.dratenix.application.ui.RootActionBarActivity;
import com.dratenix.business.Customer;
import com.dratenix.profieldevents.R;
import com.dratenix.profieldevents.ui.CustomerActivity;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Edition d'une fiche visiteur avec contextual action mode
 */
public class DataEditorFragment extends ListFragment implements ActionMode.Callback {

  /**
   * Set in onCreateActionMode and cleared in onDestroyActionMode; getView enables fields only
   * while it is non-null, and onStart checks it so a second mode is not opened.
   */
  private ActionMode _mode = null;
  /**
   * Null until the background load's onPostExecute sets it; getView falls back to a disabled,
   * unlabeled row while it is null, and every text watcher writes into it.
   */
  private Customer _customer = null;

  /**
   * Set by any CustomerTextWatcher edit; onDestroyActionMode saves only when it is true, so
   * closing without edits finishes without touching the database.
   */
  private boolean _changed = false;

  /**
   * Takes no arguments: the customer to show is read from the hosting activity's intent in
   * loadData, not from fragment arguments.
   */
  public static DataEditorFragment newInstance() {

    return new DataEditorFragment();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // The layout must contain a list with the android list id, since loadData reaches it through
    // getListView.
    return inflater.inflate(R.layout.fragment_dataeditor, container, false);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
  }

  @Override
  public void onStart() {
    super.onStart();

    // The action mode is started right after the load is queued, so rows built before it exists
    // come up disabled, since getView requires a non-null mode. A mode still open on a restart is
    // kept: a new one would close it, and closing it saves and finishes.
    loadData();
    if (_mode == null) {
      ((RootActionBarActivity) getActivity()).startSupportActionMode(this);
    }

  }

  private void loadData() {
    // The intent must carry the byte form of a UUID; HistoryFragment puts it there with
    // UUIDUtils.toByteArray.
    byte[] bUUID = getActivity().getIntent().getByteArrayExtra(CustomerActivity.BUNDLE_KEY_CUSTOMER_UUID);
    // The lookup runs off the UI thread, and the adapter is only built in onPostExecute, back on
    // the UI thread.
    new AsyncTask<UUID, Void, Customer>() {
      @Override
      protected Customer doInBackground(UUID... params) {
        // Clearing it here means rows rebuilt during a reload see no customer and come up disabled
        // until the result arrives.
        _customer = null;
        return new CustomerAdapter(getActivity()).getCustomer(params[0]);
      }

      @Override
      protected void onPostExecute(Customer customer) {

        _customer = customer;

        // Each row binds one key from the customer's ordered visible known keys; the values
        // themselves come from _customer in getView.
        getListView().setAdapter(new ValueListAdapter(getActivity(), R.layout.listitem_value, _customer.getOrderedVisibleKnownKeys()));
      }
    }.execute(UUIDUtils.fromByteArray(bUUID));
  }

  @Override
  public boolean onCreateActionMode(ActionMode mode, Menu menu) {
    // Stored so getView can enable fields and onStart can tell that a mode is already open.
    _mode = mode;
    _mode.setTitle("Modification");
    return true;
  }

  @Override
  public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
    // False tells the framework the menu was not changed; no menu is inflated in
    // onCreateActionMode, so the mode has only its title and close control.
    return false;
  }

  @Override
  public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
    return false;
  }

  @Override
  public void onDestroyActionMode(ActionMode mode) {
    // 0 means saved or nothing to save, 1 means the save threw. Example: closing with no edits
    // leaves _changed false and the value at 0, so the success toast shows and the activity
    // finishes.
    int saveSuccessful = 0;
    if (_changed) {
      try {
        new CustomerAdapter(getActivity()).saveCustomer(_customer, true);
        saveSuccessful = 0;
      } catch (Exception e) {
        saveSuccessful = 1;
        e.printStackTrace();
      }
    }
    // Cleared before branching, so restartActionMode or any row rebuild sees no open mode.
    _mode = null;
    if (saveSuccessful == 0) {
      Toast.makeText(getActivity(), "Modification enregistrée !", Toast.LENGTH_SHORT).show();
      getActivity().finish();
    } else {
      // On failure a one-shot Timer runs about 10 ms later, so the restart happens after this
      // destroy callback has returned. Calling cancel inside the task lets the timer thread end.
      // The restart is handed to Core.runOnUIThreadIfNeeded because the task runs on the timer's
      // own thread.
      final Timer timer = new Timer();
      timer.schedule(new TimerTask() {
        @Override
        public void run() {
          timer.cancel();
          Core.runOnUIThreadIfNeeded(getActivity(), new Runnable() {
            @Override
            public void run() {
              restartActionMode();
            }
          });
        }
      }, 10);
      Toast.makeText(getActivity(), "Erreur lors de la sauvegarde", Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Starting a new mode runs onCreateActionMode again, which stores it in _mode; _changed stays
   * true, so closing it again retries the save.
   */
  private void restartActionMode() {
    ((RootActionBarActivity) getActivity()).startSupportActionMode(this);
  }


  /**
   * Binds one Customer.KnownKeys per row; the displayed values come from the fragment's _customer,
   * not from the adapter's list.
   */
  private class ValueListAdapter extends ArrayAdapter<Customer.KnownKeys> {

    /**
     * Cached on each row view through setTag, so recycled rows skip findViewById.
     */
    private class CustomerViewHolder {
      public TextView txtName = null;
      public EditText edtValue = null;
    }

    private int _layout = 0;
    private ArrayList<Customer.KnownKeys> _keys = null;

    public ValueListAdapter(Context context, int resource, ArrayList<Customer.KnownKeys> keys) {
      super(context, resource, keys);

      _layout = resource;
      _keys = keys;
    }

    private int lastFocussedPosition = -1;
    private Handler handler = new Handler();

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // Only new row views get a holder and focus listener; recycled views already carry both.
      if (convertView == null) {
        LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = vi.inflate(_layout, parent, false);

        CustomerViewHolder cvh = new CustomerViewHolder();
        cvh.txtName = (TextView) convertView.findViewById(R.id.txtName);
        cvh.edtValue = (EditText) convertView.findViewById(R.id.edtValue);
        cvh.edtValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
          @Override
          public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
              lastFocussedPosition = -1;
            }
          }
        });
        convertView.setTag(cvh);

      }
      final CustomerViewHolder cvh = (CustomerViewHolder) convertView.getTag();
      // The tag holds the watcher attached for the key this recycled view showed before. Removing
      // it first stops setText below from writing the new row's text under the old key and from
      // setting _changed just by scrolling.
      if (cvh.edtValue.getTag() != null) {
        cvh.edtValue.removeTextChangedListener((TextWatcher) cvh.edtValue.getTag());
        cvh.edtValue.setTag(null);
      }

      Customer.KnownKeys kk = _keys.get(position);
      if (kk != null && _customer != null) {
        // Hidden keys collapse the row and both children with GONE; any other key makes them
        // visible again, which matters for recycled views.
        int vis = _customer.isHidden(kk) ? View.GONE : View.VISIBLE;
        cvh.edtValue.setVisibility(vis);
        cvh.txtName.setVisibility(vis);
        convertView.setVisibility(vis);
        // Editable only when the key is not read-only and the action mode is open; this flag also
        // decides below whether a watcher is attached.
        cvh.edtValue.setEnabled(!_customer.isReadonly(kk) && _mode != null);

        switch (kk) {
          // These two keys only get IME options here; no text or label is set for them.
          case ID:
          case VISITOR_ID:
            cvh.edtValue.setImeOptions(EditorInfo.IME_NULL);
            break;
          case TITLE:
            cvh.edtValue.setSingleLine(true);
            cvh.edtValue.setLines(1);

            cvh.edtValue.setText(_customer.getTitle());
            // TYPE_NULL gives the input method no content type, unlike the EMAIL, MOBILE_PHONE,
            // custom and postal code fields, which set a text or phone class.
            cvh.edtValue.setInputType(InputType.TYPE_NULL);
            cvh.edtValue.setImeOptions(EditorInfo.IME_NULL);
            cvh.txtName.setText(getContext().getString(R.string.frg_dataeditor_lbl_title));
            break;
          case FIRSTNAME:
            cvh.edtValue.setSingleLine(true);
            cvh.edtValue.setLines(1);

            cvh.edtValue.setText(_customer.getFirstname());
            cvh.edtValue.setInputType(InputType.TYPE_NULL);
            cvh.edtValue.setImeOptions(EditorInfo.IME_NULL);
            cvh.txtName.setText(getContext().getString(R.string.frg_dataeditor_lbl_firstname));
            break;
          case LASTNAME:
            cvh.edtValue.setSingleLine(true);
            cvh.edtValue.setLines(1);

            cvh.edtValue.setText(_customer.getLastname());
            cvh.edtValue.setInputType(InputType.TYPE_NULL);
            cvh.edtValue.setImeOptions(EditorInfo.IME_NULL);
            cvh.txtName.setText(getContext().getString(R.string.frg_dataeditor_lbl_lastname));
            break;
          case DATE:
          case SYNC_DATE:
            cvh.edtValue.setSingleLine(true);
            cvh.edtValue.setLines(1);

            // Both DATE and SYNC_DATE rows show getDate() through toString under the date label; a
            // null date shows an empty field.
            if (_customer.getDate() != null) cvh.edtValue.setText(_customer.getDate().toString());
            else cvh.edtValue.setText("");
            cvh.edtValue.setInputType(InputType.TYPE_NULL);
            cvh.edtValue.setImeOptions(EditorInfo.IME_NULL);
            cvh.txtName.setText(getContext().getString(R.string.frg_dataeditor_lbl_date));
            break;
          case SOCIETY:
            cvh.edtValue.setSingleLine(true);
            cvh.edtValue.setLines(1);

            cvh.edtValue.setText(_customer.getSociety());
            cvh.edtValue.setInputType(InputType.TYPE_NULL);
            cvh.edtValue.setImeOptions(EditorInfo.IME_NULL);
            cvh.txtName.setText(getContext().getString(R.string.frg_dataeditor_lbl_society));
            break;
          case FUNCTION:
            cvh.edtValue.setText(_customer.getFunction());
            cvh.edtValue.setInputType(InputType.TYPE_NULL);
            cvh.edtValue.setImeOptions(EditorInfo.IME_NULL);
            cvh.edtValue.setSingleLine(true);
            cvh.edtValue.setLines(1);

            cvh.txtName.setText(getContext().getString(R.string.frg_dataeditor_lbl_function));
            break;
          case EMAIL:
            cvh.edtValue.setText(_customer.getEmail());
            cvh.edtValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            cvh.edtValue.setImeOptions(EditorInfo.IME_NULL);
            cvh.edtValue.setSingleLine(true);
            cvh.edtValue.setLines(1);

            cvh.txtName.setText(getContext().getString(R.string.frg_dataeditor_lbl_email));
            break;
          case MOBILE_PHONE:
            cvh.edtValue.setText(_customer.getMobilePhone());
            cvh.edtValue.setInputType(InputType.TYPE_CLASS_PHONE);
            cvh.edtValue.setImeOptions(EditorInfo.IME_NULL);
            cvh.edtValue.setSingleLine(true);
            cvh.edtValue.setLines(1);

            cvh.txtName.setText(getContext().getString(R.string.frg_dataeditor_lbl_mobile_phone));
            break;
          case CUSTOM_1:
            cvh.edtValue.setText(_customer.getCustom1());
            // A multi-line text field, allowed four lines.
            cvh.edtValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            cvh.edtValue.setImeOptions(EditorInfo.IME_NULL);
            cvh.edtValue.setSingleLine(false);
            cvh.edtValue.setLines(4);

            cvh.txtName.setText(getContext().getString(R.string.frg_dataeditor_lbl_custom_1));
            break;
          case CUSTOM_2:
            cvh.edtValue.setText(_customer.getCustom2());
            // Same four-line multi-line text setup as CUSTOM_1.
            cvh.edtValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            cvh.edtValue.setImeOptions(EditorInfo.IME_NULL);
            cvh.edtValue.setSingleLine(false);
            cvh.edtValue.setLines(4);

            cvh.txtName.setText(getContext().getString(R.string.frg_dataeditor_lbl_custom_2));
            break;
          case BADGE_ID:
            cvh.edtValue.setSingleLine(true);
            cvh.edtValue.setLines(1);

            cvh.edtValue.setText(_customer.getBadgeId());
            cvh.edtValue.setInputType(InputType.TYPE_NULL);
            cvh.edtValue.setImeOptions(EditorInfo.IME_NULL);
            cvh.txtName.setText(getContext().getString(R.string.frg_dataeditor_lbl_badgeid));
            break;
          case POSTAL_CODE:
            cvh.edtValue.setText(_customer.getPostalCode());
            cvh.edtValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
            cvh.edtValue.setImeOptions(EditorInfo.IME_NULL);
            cvh.edtValue.setSingleLine(true);
            cvh.edtValue.setLines(1);

            cvh.txtName.setText(getContext().getString(R.string.frg_dataeditor_lbl_postal_code));
            break;
        }

        // Added only after the switch has set the text, so binding the stored value never counts
        // as an edit; disabled fields get no watcher.
        if (cvh.edtValue.isEnabled()) {
          cvh.edtValue.setTag(new CustomerTextWatcher(kk));
          cvh.edtValue.addTextChangedListener((TextWatcher) cvh.edtValue.getTag());
        }
      } else {
        // Reached while the customer is still loading or for a null key.
        cvh.edtValue.setEnabled(false);
        cvh.txtName.setText("");
      }


      return convertView;
    }
  }

  /**
   * Tied to the key of the row it was attached for; every change writes the field's whole current
   * text into the customer under that key.
   */
  private class CustomerTextWatcher implements TextWatcher {
    Customer.KnownKeys _kk;

    public CustomerTextWatcher(Customer.KnownKeys kk) {
      super();
      _kk = kk;
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
      // Watchers are attached only when _customer was non-null at bind time. Each keystroke
      // updates it, so it holds the latest text of every edited field when the mode is closed and
      // saved.
      _customer.setValue(_kk, s.toString(), false);
      _changed = true;
    }
  }
}
