/*
 * Shows one customer's fields as a vertical stack of labelled edit boxes inside a support action
 * mode, and saves edits when that mode closes. onStart opens the action mode, whose creation
 * callback stores it in _mode, then loads the customer on a background task using the UUID passed
 * as a byte array in the launching intent. The loaded customer fills _fields and the mode's title,
 * and addViews inflates one row per key. Each editable row gets a text watcher that writes into
 * the in-memory customer and sets _changed. Closing the mode saves if anything changed and
 * finishes, or reopens the mode shortly after a failed save.
 */
package com.dratenix.profieldevents.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.support.v7.view.ActionMode.Callback;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlador.commons.util.UUIDUtils;
import com.dratenix.adapters.database.CustomerAdapter;
import com.dratenix.application.Core;
import com.dratenix.application.ui.RootActionBarActivity;
import com.dratenix.business.Customer;
import com.dratenix.business.Customer.KnownKeys;
import com.dratenix.profieldevents.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class CustomerActivity extends RootActionBarActivity implements Callback  {

	/**
	 * The intent extra under this key must hold a UUID encoded as a byte array; it is read with
	 * getByteArrayExtra and decoded with UUIDUtils.fromByteArray.
	 */
	public static final String BUNDLE_KEY_CUSTOMER_UUID = "customerUUID";

	private RelativeLayout _svCustomerFields = null;

	private Customer _customer = null;
	/**
	 * Keys to show, in display order; reset to null at the start of every load and filled only
	 * when the load completes.
	 */
	private ArrayList<KnownKeys> _fields = null;
	/**
	 * Row containers added so far, in order; the last one is the anchor that the next row is
	 * placed BELOW.
	 */
	private ArrayList<View> _views = new ArrayList<View>();
	/**
	 * Set in onCreateActionMode and cleared in onDestroyActionMode; a field is editable only while
	 * it is non-null, and onPostExecute writes the title through it.
	 */
	private ActionMode _mode = null;

	/**
	 * Set by any text-watcher edit; decides whether onDestroyActionMode saves and shows the
	 * confirmation toast.
	 */
	private boolean _changed = false;
	private boolean _isEmptyBadge = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_customer);
		this._svCustomerFields = (RelativeLayout) this.findViewById(R.id.svCustomerFields);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// A mode is started only when none is open, so returning to the activity does not stack a
		// second one.
		if (this._mode == null) {
			this.startSupportActionMode(this);
		}
		this.loadData();
	}

	private void loadData() {

		byte[] bCustomerUUID = this.getIntent().getByteArrayExtra(BUNDLE_KEY_CUSTOMER_UUID);

		new AsyncTask<UUID, Void, Customer>() {

			@Override
			protected void onPreExecute() {
				// onStart reloads on every return, so the previous rows are removed first;
				// otherwise old rows would stay in the layout and the BELOW chain would anchor to
				// views from the previous load.
				CustomerActivity.this._fields = null;
				CustomerActivity.this._views.clear();
				CustomerActivity.this._svCustomerFields.removeAllViews();
			}

			@Override
			protected Customer doInBackground(UUID... params) {
				// Runs off the UI thread; the customer is assigned only in onPostExecute, back on
				// the UI thread.
				CustomerActivity.this._customer = null;
				return (new CustomerAdapter(CustomerActivity.this)).getCustomer(params[0]);
			}

			@Override
			protected void onPostExecute(Customer result) {
				CustomerActivity.this._customer = result;
				CustomerActivity.this._fields = CustomerActivity.this._customer.getOrderedVisibleKnownKeys();

				// The sync time replaces the default subtitle only when a sync date exists; a
				// synced customer also gets every field disabled in getFieldView.
				if (CustomerActivity.this._customer.getSyncDate() != null) {
					DateFormat df = DateFormat.getDateTimeInstance();
					CustomerActivity.this._mode
					.setSubtitle(String.format(
							CustomerActivity.this.getString(R.string.act_customer_mode_title_synced),
							df.format(CustomerActivity.this._customer.getSyncDate())));
				}

				// Title rule, for example: first, last and society all empty gives the empty-badge
				// string; "Jane" and "Doe" gives "Doe Jane"; only the society set gives the
				// society alone instead of the two empty names.
				if(TextUtils.isEmpty(CustomerActivity.this._customer.getFirstname()) &&
						TextUtils.isEmpty(CustomerActivity.this._customer.getLastname()) &&
						TextUtils.isEmpty(CustomerActivity.this._customer.getSociety())){
					CustomerActivity.this._isEmptyBadge = true;
					CustomerActivity.this._mode.setTitle(R.string.act_customer_mode_subtitle_empty_badge);
				}else{
					CustomerActivity.this._mode.setTitle(String.format("%s %s", CustomerActivity.this._customer.getLastname(),
							CustomerActivity.this._customer.getFirstname()));
					if(!TextUtils.isEmpty(CustomerActivity.this._customer.getSociety()) &&
						TextUtils.isEmpty(CustomerActivity.this._customer.getFirstname()) &&
						TextUtils.isEmpty(CustomerActivity.this._customer.getLastname())){
						CustomerActivity.this._mode.setTitle(CustomerActivity.this._customer.getSociety());
					}

				}


				// Rows are built only here, after _fields and _customer are set, since
				// getFieldView reads both.
				CustomerActivity.this.addViews();
			}
		}.execute(UUIDUtils.fromByteArray(bCustomerUUID));

	}

	/**
	 * One row per key, in _fields order; the returned view is not needed because inflating already
	 * attaches each row.
	 */
	private void addViews() {
		for (KnownKeys key : this._fields) {
			this.getFieldView(key);
		}
	}

	/**
	 * Inflates one row into the container, fills its label and editor according to the key, hooks
	 * a watcher if editable, and chains it below the previous row.
	 */
	private View getFieldView(KnownKeys key) {

		LayoutInflater inflater = this.getLayoutInflater();
		// Inflating with a root attaches the row and returns the root, so the new row is found by
		// id; the id is replaced at the end of this method so that the next lookup does not find
		// this row again.
		RelativeLayout fieldContainer = (RelativeLayout) inflater.inflate(R.layout.include_field,
				this._svCustomerFields).findViewById(R.id.rlFieldContainer);
		TextView txtName = (TextView) fieldContainer.findViewById(R.id.txtName);
		EditText edtValue = (EditText) fieldContainer.findViewById(R.id.edtValue);

		// The key is kept on the row so the container can be mapped back to its field.
		fieldContainer.setTag(key);

		if (edtValue.getTag() != null) { // Reset TextWatcher if needed
			edtValue.removeTextChangedListener((TextWatcher) edtValue.getTag());
			edtValue.setTag(null);
		}

		int visibility = View.VISIBLE;
		// Without a key or a loaded customer the row stays visible but disabled with an empty
		// label.
		if (key == null || this._customer == null) {
			edtValue.setEnabled(false);
			txtName.setText("");
		} else {
			// Hidden keys still get a row, collapsed with GONE so it takes no space.
			if (this._customer.isHidden(key)) {
				visibility = View.GONE;
			}
			edtValue.setVisibility(visibility);
			txtName.setVisibility(visibility);
			fieldContainer.setVisibility(visibility);
			// Editable only when the customer is unsynced, the key is not read-only and the action
			// mode is open.
			edtValue.setEnabled(this._customer.getSyncDate() == null && !this._customer.isReadonly(key)
					&& this._mode != null);

			// ID and VISITOR_ID only get IME options here; no text, label or input type is set for
			// them.
			switch (key) {
			case FIRSTNAME:
				edtValue.setSingleLine(true);
				edtValue.setLines(1);
				edtValue.setText(this._customer.getFirstname());
				edtValue.setInputType(InputType.TYPE_CLASS_TEXT);
				edtValue.setImeOptions(EditorInfo.IME_NULL);
				txtName.setText(this.getString(R.string.frg_dataeditor_lbl_firstname));
				break;
			case ID:
				edtValue.setImeOptions(EditorInfo.IME_NULL);
				break;
			case LASTNAME:
				edtValue.setSingleLine(true);
				edtValue.setLines(1);
				edtValue.setText(this._customer.getLastname());
				edtValue.setInputType(InputType.TYPE_CLASS_TEXT);
				edtValue.setImeOptions(EditorInfo.IME_NULL);
				txtName.setText(this.getString(R.string.frg_dataeditor_lbl_lastname));
				break;
			case SOCIETY:
				edtValue.setSingleLine(true);
				edtValue.setLines(1);
				edtValue.setText(this._customer.getSociety());
				edtValue.setInputType(InputType.TYPE_CLASS_TEXT);
				edtValue.setImeOptions(EditorInfo.IME_NULL);
				txtName.setText(this.getString(R.string.frg_dataeditor_lbl_society));
				break;
			case TITLE:
				edtValue.setSingleLine(true);
				edtValue.setLines(1);
				edtValue.setText(this._customer.getTitle());
				edtValue.setInputType(InputType.TYPE_CLASS_TEXT);
				edtValue.setImeOptions(EditorInfo.IME_NULL);
				txtName.setText(this.getString(R.string.frg_dataeditor_lbl_title));
				break;
			case VISITOR_ID:
				edtValue.setImeOptions(EditorInfo.IME_NULL);
				break;
			// DATE and BADGE_ID use TYPE_NULL, so the keyboard does not enter text; the date is
			// shown in the default date-time format, or empty when absent.
			case DATE:
				edtValue.setSingleLine(true);
				edtValue.setLines(1);
				if (this._customer.getDate() != null) {
					edtValue.setText(DateFormat.getDateTimeInstance().format(this._customer.getDate()));
				} else {
					edtValue.setText("");
				}
				edtValue.setInputType(InputType.TYPE_NULL);
				edtValue.setImeOptions(EditorInfo.IME_NULL);
				txtName.setText(this.getString(R.string.frg_dataeditor_lbl_date));
				break;
			case EMAIL:
				edtValue.setText(this._customer.getEmail());
				edtValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				edtValue.setImeOptions(EditorInfo.IME_NULL);
				edtValue.setSingleLine(true);
				edtValue.setLines(1);
				txtName.setText(this.getString(R.string.frg_dataeditor_lbl_email));
				break;
			case POSTAL_CODE:
				edtValue.setText(this._customer.getPostalCode());
				edtValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
				edtValue.setImeOptions(EditorInfo.IME_NULL);
				edtValue.setSingleLine(true);
				edtValue.setLines(1);
				txtName.setText(this.getString(R.string.frg_dataeditor_lbl_postal_code));
				break;
			case MOBILE_PHONE:
				edtValue.setText(this._customer.getMobilePhone());
				edtValue.setInputType(InputType.TYPE_CLASS_PHONE);
				edtValue.setImeOptions(EditorInfo.IME_NULL);
				edtValue.setSingleLine(true);
				edtValue.setLines(1);
				txtName.setText(this.getString(R.string.frg_dataeditor_lbl_mobile_phone));
				break;
			case FUNCTION:
				edtValue.setText(this._customer.getFunction());
				edtValue.setInputType(InputType.TYPE_CLASS_TEXT);
				edtValue.setImeOptions(EditorInfo.IME_NULL);
				edtValue.setSingleLine(true);
				edtValue.setLines(1);
				txtName.setText(this.getString(R.string.frg_dataeditor_lbl_function));
				break;
			// The two custom fields are the only multi-line editors, four lines tall.
			case CUSTOM_1:
				edtValue.setText(this._customer.getCustom1());
				edtValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
				edtValue.setImeOptions(EditorInfo.IME_NULL);
				edtValue.setSingleLine(false);
				edtValue.setLines(4);
				txtName.setText(this.getString(R.string.frg_dataeditor_lbl_custom_1));
				break;
			case CUSTOM_2:
				edtValue.setText(this._customer.getCustom2());
				edtValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
				edtValue.setImeOptions(EditorInfo.IME_NULL);
				edtValue.setSingleLine(false);
				edtValue.setLines(4);
				txtName.setText(this.getString(R.string.frg_dataeditor_lbl_custom_2));
				break;
			case BADGE_ID:
				edtValue.setSingleLine(true);
				edtValue.setLines(1);
				edtValue.setText(this._customer.getBadgeId());
				edtValue.setInputType(InputType.TYPE_NULL);
				edtValue.setImeOptions(EditorInfo.IME_NULL);
				txtName.setText(this.getString(R.string.frg_dataeditor_lbl_badgeid));
				break;
			default:
				break;
			}

			// The watcher is attached after setText, so filling in the initial value does not set
			// _changed; the tag keeps it so it can be removed later.
			if (edtValue.isEnabled()) {
				edtValue.setTag(new CustomerTextWatcher(key));
				edtValue.addTextChangedListener((CustomerTextWatcher) edtValue.getTag());
			}
		}

		// The next row's BELOW rule anchors to this id.
		fieldContainer.setId(key.intVal()); // Unique identifier

		// The first row gets no rule and sits at the top; each later row is placed below the one
		// added just before it.
		if (this._views.size() > 0) {
			View previousField = this._views.get(this._views.size() - 1);
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) fieldContainer.getLayoutParams();
			try {
				layoutParams.addRule(RelativeLayout.BELOW, previousField.getId());
			}
			catch (Exception e){
				e.printStackTrace();
			}
		}
		try {
			this._views.add(fieldContainer);
		}
		catch (Exception e){
			e.printStackTrace();
		}

		return fieldContainer;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		// Default title and subtitle, later overwritten by onPostExecute once the customer is
		// loaded.
		this._mode = mode;
		this._mode.setTitle(this.getString(R.string.act_customer_mode_title));
		this._mode.setSubtitle(this.getString(R.string.act_customer_mode_subtitle));
		return true;
	}

	/**
	 * No menu items are used, so preparing and clicking report nothing handled.
	 */
	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		return false;
	}

	/**
	 * Closing the action mode is the point where edits are saved and the screen is left.
	 */
	@Override
	public void onDestroyActionMode(ActionMode mode) {

		/* States management */
		boolean error = false;

		// Saves only when a watcher has run since the last load.
		if (this._changed) {
			try {
				(new CustomerAdapter(this))
						.saveCustomer(this._customer, true);
			} catch (Exception e) {
				e.printStackTrace();
				error = true;
			}
		}

		// Cleared before any reopening so onStart and getFieldView see that no mode is open.
		this._mode = null;

		if (!error) {
			if (this._changed) {
				Toast.makeText(this, "Modification enregistrée !", Toast.LENGTH_SHORT).show();
			}
			// Success ends the activity whether or not anything changed.
			this.finish();
		} else {
			// On failure the activity stays: the mode is reopened after 10 ms on the UI thread,
			// and the timer cancels itself so it runs once. Edits stay in _customer and _changed
			// stays true, so the next close tries to save again.
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					timer.cancel();
					Core.runOnUIThreadIfNeeded(CustomerActivity.this, new Runnable() {
						@Override
						public void run() {
							CustomerActivity.this.startSupportActionMode(CustomerActivity.this);
						}
					});
				}
			}, 10);
			Toast.makeText(this, "Erreur lors de la sauvegarde", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Copies each edit of one field into the in-memory customer under its key; saving waits for
	 * onDestroyActionMode.
	 */
	private class CustomerTextWatcher implements TextWatcher {

		Customer.KnownKeys _keys;

		public CustomerTextWatcher(KnownKeys keys) {
			this._keys = keys;
		}

		@Override
		public void afterTextChanged(Editable s) {
			CustomerActivity.this._customer.setValue(this._keys, s.toString(), false);
			CustomerActivity.this._changed = true;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
	}
}
