/*
 * Provides a screen that uploads the locally stored customers not yet synced to the webservice,
 * after the user confirms. The button is enabled when the local database holds at least one
 * customer and the status from WebserviceStatusBroadcastReceiver, observed from onCreate to
 * onDestroy, is ONLINE; the count is redone on start and on every table-content-changed broadcast.
 * A click works in two phases: the first reconnects through UserManager, then loginFinished or a
 * LoginActivity result calls onClick again, and with _waitingToSync set it lists unsynced
 * customers, asks for confirmation and hands them to launchUpload. Once the webservice reports
 * success, each sent customer is stamped with a sync date and saved.
 */
package com.dratenix.profieldevents.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.fenlador.application.Identifiable;
import com.dratenix.adapters.database.Adapter;
import com.dratenix.adapters.database.CustomerAdapter;
import com.dratenix.application.Core;
import com.dratenix.application.WebserviceStatusBroadcastReceiver;
import com.dratenix.business.Customer;
import com.dratenix.business.exception.UserException;
import com.dratenix.profieldevents.R;
import com.dratenix.profieldevents.ui.LoginActivity;
import com.dratenix.profieldevents.user.UserManager;

import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class SynchronizeFragment extends Fragment implements Observer, View.OnClickListener, DialogInterface.OnClickListener, UserManager.Delegate {

	/**
	 * Created anew in each onStart and unregistered in onStop, so those two calls must stay
	 * paired.
	 */
	private BroadcastReceiver _dbBroadCastReceiver = null;
	private Button _btnSynchronize = null;
	private RelativeLayout _rlAvailabilityTest = null;
	/**
	 * Lives from onCreate to onDestroy; it is null after destroy, which CheckNbCustomerTask checks
	 * before reading the status.
	 */
	private WebserviceStatusBroadcastReceiver _wsbr = null;
	/**
	 * Connecting dialog for the first click phase; it is dismissed by loginFinished,
	 * loginFinishedWithException or a failed reconnect call.
	 */
	ProgressDialog _pd = null;
	Toast _toast = null;
	/**
	 * True between the first click and the login result; the second branch of onClick clears it
	 * before listing customers, so one pending click yields one listing.
	 */
	boolean _waitingToSync = false;

	/**
	 * Written on the background thread of CheckNbCustomerTask and read on the UI thread in update;
	 * true when any local customer exists, synced or not.
	 */
	boolean nbCustomerOk = false;

	public static SynchronizeFragment newInstance() {
		return new SynchronizeFragment();
	}

	public SynchronizeFragment() {}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// onDestroy sets the receiver to null, so a later onCreate registers a fresh one instead
		// of a second registration.
		if (_wsbr == null) {

			_wsbr = new WebserviceStatusBroadcastReceiver();
			_wsbr.register(this);

		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// With the next block, the banner is VISIBLE for any status but ONLINE and GONE for
		// ONLINE; the null checks skip this when there is no view or receiver.
		if (_rlAvailabilityTest != null && _wsbr != null) {

			if (_wsbr.getConnectionStatus() != WebserviceStatusBroadcastReceiver.ConnectionStatus.ONLINE) {
				_rlAvailabilityTest.setVisibility(View.VISIBLE);
			}

		}

		if (_rlAvailabilityTest != null && _wsbr != null) {

			if (_wsbr.getConnectionStatus() == WebserviceStatusBroadcastReceiver.ConnectionStatus.ONLINE) {
				_rlAvailabilityTest.setVisibility(View.GONE);

			}

		}

		// The button stays disabled from onCreateView until this count or a status update enables
		// it.
		new CheckNbCustomerTask().execute();

		// Refresh the customer count whenever the local database content changes
		_dbBroadCastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				new CheckNbCustomerTask().execute();

			}
		};

		getActivity().registerReceiver(_dbBroadCastReceiver, new IntentFilter(Adapter.INTENT_ACTION_TABLE_CONTENT_CHANGED));

	}

	@Override
	public void onStop() {
		super.onStop();

		getActivity().unregisterReceiver(_dbBroadCastReceiver);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_synchronize, container, false);

		_btnSynchronize = (Button) view.findViewById(R.id.btnSynchronize);
		_rlAvailabilityTest = (RelativeLayout) view.findViewById(R.id.rlAvailabilityTest);

		_btnSynchronize.setOnClickListener(this);
		// Disabled until both the customer count and the connection status are known.
		_btnSynchronize.setEnabled(false);

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Unregistered before dropping the reference; the null then keeps CheckNbCustomerTask from
		// enabling the button.
		_wsbr.unregister(this);
		_wsbr = null;

	}

	@Override
	public void update(Observable observable, final Object data) {

		if (observable instanceof WebserviceStatusBroadcastReceiver.Observable) {

			final WebserviceStatusBroadcastReceiver.Observable obs = (WebserviceStatusBroadcastReceiver.Observable) observable;

			// View changes are routed through Core.runOnUIThreadIfNeeded before touching widgets.
			Core.runOnUIThreadIfNeeded(getActivity(), new Runnable() {

				@Override
				public void run() {
					if (_btnSynchronize != null) {
						// Example: nbCustomerOk true but status not ONLINE gives a disabled button
						// and a visible banner.
						_btnSynchronize.setEnabled(nbCustomerOk && obs.getConnectionStatus() == WebserviceStatusBroadcastReceiver.ConnectionStatus.ONLINE);
						_rlAvailabilityTest.setVisibility(WebserviceStatusBroadcastReceiver.ConnectionStatus.ONLINE == obs.getConnectionStatus() ? View.GONE : View.VISIBLE);
					}
				}

			});

		}

	}

	@Override
	public void onClick(View view) {

		// loginFinished and onActivityResult also call this with _btnSynchronize to start the
		// second phase.
		if (_btnSynchronize == view) {

			if (!_waitingToSync) {

				// First click: reconnect, the sync itself runs once login has finished
				_waitingToSync = true;

				// Dismisses any earlier dialog first so only one connecting dialog is shown and
				// referenced.
				if (_pd != null) {
					_pd.dismiss();
					_pd = null;
				}

				_pd = ProgressDialog.show(getActivity(), null, getActivity().getString(R.string.act_launcher_pd_connecting_message));

				try {
					// The outcome arrives later in loginFinished or loginFinishedWithException,
					// which close the dialog.
					UserManager.getInstance(Core.getInstance()).reconnect(this, false);
				} catch (UserException ue) {
					// No login callback follows: the dialog goes and the next click reconnects.
					_waitingToSync = false;
					if (_pd != null) {
						_pd.dismiss();
						_pd = null;
					}

					if (_toast != null) {
						_toast.cancel();
						_toast = null;
					}

					_toast = Toast.makeText(getActivity(), "Votre session est expirée, veuillez vous reconnecter.", Toast.LENGTH_LONG);
					_toast.show();
				}

			} else {

				// Cleared first so a later login callback does not start another listing.
				_waitingToSync = false;

				AsyncTask<Void, Void, Customer[]> getCustomers = new AsyncTask<Void, Void, Customer[]>() {

					@Override
					protected Customer[] doInBackground(Void... params) {

						// The database query runs off the UI thread.
						List<Customer> customers = new CustomerAdapter(getActivity()).getCustomersNotSynced();

						Customer[] array = customers.toArray(new Customer[customers.size()]);

						// An empty list becomes null, so onPostExecute shows the single-button
						// nothing-to-sync dialog; e.g. zero unsynced customers gives null.
						return array.length > 0 ? array : null;
					}

					@Override
					protected void onPostExecute(final Customer[] result) {

						AlertDialog d = new AlertDialog.Builder(getActivity()).create();

						if (result == null) {
							d.setMessage("Aucun contact à synchroniser.");
							d.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}

							});
						} else {
							// Example: three unsynced customers give a message with 3 contact(s);
							// Yes passes this same array to launchUpload.
							d.setMessage("Vous vous apprêtez à synchroniser " + result.length + " contact(s).\nUne fois synchronisés, ils ne seront plus modifiables dans l'application.\n Voulez vous continuer ?");

							d.setButton(AlertDialog.BUTTON_POSITIVE, "Oui", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {

									launchUpload(result);

								}

							});

							d.setButton(AlertDialog.BUTTON_NEGATIVE, "Non", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}

							});
						}

						d.setTitle("Synchronisation des contacts");

						d.show();
					}

				};

				getCustomers.execute();

			}
		}

	}

	/**
	 * The network adapter drives the delegate callbacks below; the array is also kept to mark
	 * those customers as synced on success.
	 */
	private void launchUpload(final Customer[] customers) {

		com.dratenix.adapters.network.CustomerAdapter c = new com.dratenix.adapters.network.CustomerAdapter();

		c.sendCustomers(new com.dratenix.adapters.network.Adapter.Delegate<Void, Boolean>() {

			// Shadows the fragment field of the same name and only tracks the upload dialog.
			ProgressDialog _pd = null;

			@Override
			public void downloadDidBegin(com.dratenix.adapters.network.Adapter adapter, HashMap<String, Object> message) {
				_pd = ProgressDialog.show(getActivity(), "", "Synchronisation en cours", true, false);
			}

			@Override
			public void downloadProgressChanged(com.dratenix.adapters.network.Adapter adapter, HashMap<String, Object> message, Void... values) {
			}

			@Override
			public void downloadDidComplete(com.dratenix.adapters.network.Adapter adapter, HashMap<String, Object> message, final Boolean result) {

				Log.d("DEBUG", "all sent " + (result != null ? result.toString() : null));

				// A true result stamps and saves each sent customer, then closes the progress
				// dialog and shows the completion dialog.
				if (result != null && result) {

					// Mark every uploaded customer as synced
					CustomerAdapter customerAdapter = new CustomerAdapter(getActivity());

					// Only the customers that were sent are saved with a new sync date; one scanned
					// meanwhile is left to upload.
					for (Customer c : customers) {
						c.updateSyncDate();
						customerAdapter.saveCustomer(c, true );
					}

					if (_pd != null) {
						_pd.dismiss();
					}

					AlertDialog d = new AlertDialog.Builder(getActivity()).create();
					d.setTitle("Synchronisation des contacts");
					d.setMessage( "La synchronisation des contacts est terminée." );
					d.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							dialog.dismiss();
						}

					});
					d.show();

				} else if ( result != null && !result ) {

					if (_pd != null) {
						_pd.dismiss();
					}

					AlertDialog d = new AlertDialog.Builder(getActivity()).create();
					d.setTitle("Erreur");
					d.setMessage( "Une erreur s'est produite lors de la synchronisation des contacts, veuillez réessayer dans quelques instants." );
					d.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							dialog.dismiss();
						}

					});
					d.show();
				}

			}

			@Override
			public void downloadDidFinishWithException(com.dratenix.adapters.network.Adapter adapter, HashMap<String, Object> message, Exception exception) {
				if (_pd != null) {
					_pd.dismiss();
				}

				// This branch posts its error dialog through Core.runOnUIThreadIfNeeded, unlike
				// the completion branches above.
				Core.runOnUIThreadIfNeeded(getActivity(), new Runnable() {

					@Override
					public void run() {

						AlertDialog d = new AlertDialog.Builder(getActivity()).create();

						d.setTitle("Erreur");
						d.setMessage("Une erreur s'est produite lors de la synchronisation des contacts, veuillez réessayer dans quelques instants.");

						d.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}

						});

						d.show();

					}
				});
			}

			@Override
			public String getWSProtocolAndHost() {
				// The host is read from Core on every call, so a changed webservice URL takes
				// effect on the next request.
				return Core.getInstance().getWebserviceURL().toString();
			}

			@Override
			public Identifiable getIdentifiable() {
				return Core.getInstance();
			}

			@Override
			public Context getContext() {
				return Core.getInstance();
			}

		}, customers);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only results of the LoginActivity started by showLoginIfNotLoggedIn are handled.
		if (LoginActivity.REQUEST_CODE == requestCode) {
			switch (resultCode) {
			case Activity.RESULT_OK:

				// Resumes the second phase only if a sync was pending and the user is now logged
				// in.
				if (_waitingToSync && UserManager.getInstance(Core.getInstance()).isLoggedIn()) {
					onClick(_btnSynchronize);
				}

				break;
			default:
				// Without a login, the next click reconnects again.
				_waitingToSync = false;
				if (_toast != null) {
					_toast.cancel();
					_toast = null;
				}

				_toast = Toast.makeText(getActivity(), "Impossible de synchroniser les contacts si vous n'êtes pas connecté.", Toast.LENGTH_LONG);
				_toast.show();

				break;
			}
		}

	}

	/**
	 * On success with a pending sync, re-enters onClick to list customers; otherwise shows the
	 * expired-session toast and opens LoginActivity, whose result comes back in onActivityResult.
	 */
	@Override
	public void loginFinished(UserManager sender) {

		if (_pd != null) {
			_pd.dismiss();
			_pd = null;
		}

		if (sender.isLoggedIn()) {

			if (_waitingToSync) {
				onClick(_btnSynchronize);
			}

		} else {
			if (_toast != null) {
				_toast.cancel();
				_toast = null;
			}

			_toast = Toast.makeText(getActivity(), "Votre session est expirée, veuillez vous reconnecter.", Toast.LENGTH_LONG);
			_toast.show();

			showLoginIfNotLoggedIn();
		}

	}

	/**
	 * Handled like a failed login: same toast, then the login screen if UserManager reports no
	 * login.
	 */
	@Override
	public void loginFinishedWithException(UserManager sender, Exception e) {

		if (_pd != null) {
			_pd.dismiss();
			_pd = null;
		}

		if (_toast != null) {
			_toast.cancel();
			_toast = null;
		}

		_toast = Toast.makeText(getActivity(), "Votre session est expirée, veuillez vous reconnecter.", Toast.LENGTH_LONG);
		_toast.show();

		showLoginIfNotLoggedIn();
	}

	/**
	 * This and the following logout and device-count callbacks are required by
	 * UserManager.Delegate and do nothing on this screen.
	 */
	@Override
	public void logoutFinished(UserManager sender) {

	}

	@Override
	public void logoutFinishedWithException(UserManager sender, Exception e) {

	}

	@Override
	public void getNbDevicesLeftFinished(UserManager sender) {

	}

	@Override
	public void getNbDevicesLeftFinishedWithException(UserManager sender, Exception e) {

	}

	/**
	 * Rechecks the login state at call time, so LoginActivity is started only when UserManager
	 * still reports no login.
	 */
	private void showLoginIfNotLoggedIn() {

		boolean loggedIn = UserManager.getInstance(Core.getInstance()).isLoggedIn();

		Log.d("DEBUG", "showLoginIfNotLoggedIn : loggedIn - " + Boolean.toString(loggedIn));

		if (!loggedIn) {
			Intent intent = new Intent(getActivity().getApplicationContext(), LoginActivity.class);
			startActivityForResult(intent, LoginActivity.REQUEST_CODE);
		}
	}

	/**
	 * Counts every local customer, not just unsynced ones, to decide whether the button may be
	 * enabled.
	 */
	private class CheckNbCustomerTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {

			List<Customer> customers = new CustomerAdapter(getActivity()).getCustomers();
			// Set on the background thread so update can use the count without querying again.
			nbCustomerOk = customers.size() > 0;
			return customers.size();
		}

		@Override
		protected void onPostExecute(Integer result) {

			// Example: three customers but _wsbr null after onDestroy gives a disabled button.
			boolean enabled = result > 0 && _wsbr != null && _wsbr.getConnectionStatus() == WebserviceStatusBroadcastReceiver.ConnectionStatus.ONLINE;
			_btnSynchronize.setEnabled(enabled);
		}

	}

	/**
	 * Empty because every dialog here installs its own anonymous click listener.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {

	}

}
