/*
 * Shows a progress dialog while it tries to restore the user's session, then opens MainActivity.
 * onStart shows a cancelable connecting dialog, registers for webservice status updates and calls
 * reconnect with itself as delegate. A status other than SEARCHING swaps the dialog for a
 * non-cancelable authenticating one and retries reconnect if the user is not logged in. Every
 * login or logout delegate callback, with or without an exception, leads to launchMainActivity.
 * Cancelling the dialog or pressing its button stops status updates and tries reconnect once more.
 */
package com.dratenix.profieldevents.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.dratenix.application.Core;
import com.dratenix.application.WebserviceStatusBroadcastReceiver;
import com.dratenix.application.ui.RootActivity;
import com.dratenix.business.exception.UserException;
import com.dratenix.business.exception.UserException.Type;
import com.dratenix.profieldevents.R;
import com.dratenix.profieldevents.user.UserManager;
import com.dratenix.profieldevents.user.UserManager.Delegate;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

public class LauncherActivity extends RootActivity implements Observer, Delegate, OnCancelListener {

	/**
	 * Non-null while registered: created in onStart, cleared in cancelReconnection and onDestroy.
	 */
	private WebserviceStatusBroadcastReceiver _wsbr = null;

	/**
	 * Current progress dialog; replaced by the authenticating dialog when the status changes.
	 */
	private ProgressDialog _pd = null;
	/**
	 * The last toast shown; it is cancelled before a new one so messages do not queue up.
	 */
	private Toast _toast = null;
	ProgressDialogButtonClickHandler _pdch = null;
	
	/**
	 * Delivers the dialog button's message; the weak reference lets a pending message run without
	 * keeping a destroyed activity alive, and then it does nothing.
	 */
	private static class ProgressDialogButtonClickHandler extends Handler {
		WeakReference<LauncherActivity> _activity = null;
		
		public ProgressDialogButtonClickHandler(LauncherActivity activity) {
			super();
			this._activity = new WeakReference<LauncherActivity>(activity);
		}
		
		@Override
		  public void handleMessage(Message msg) {
		    // Handle the progress dialog button
		    switch (msg.what) {
		      // Only the positive button is mapped, matching the message obtained in onStart.
		      case DialogInterface.BUTTON_POSITIVE:
		    	  // Cancel reconnection
		    	  LauncherActivity activity = this._activity.get();
		    	  if (activity != null) {
		    		  activity.cancelReconnection();
		    	  }
		  		break;
		    }
		  }
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_launcher);
	}

	@Override
	protected void onStart() {
		super.onStart();
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Dialog and receiver are created once per instance, since onStart runs again after every
		// stop.
		if (this._pd == null) {
			this._pd = new ProgressDialog(this);
			this._pd.setTitle(this.getString(R.string.act_launcher_pd_connecting_title));
			this._pd.setMessage(this.getString(R.string.act_launcher_pd_connecting_message));
			this._pd.setCancelable(true);
			this._pd.setIndeterminate(true);
			this._pd.setOnCancelListener(this);
			this._pdch = new ProgressDialogButtonClickHandler(this);
			this._pd.setButton(Dialog.BUTTON_POSITIVE,
					this.getString(R.string.act_launcher_pd_connecting_btn_cancel), this._pdch.obtainMessage(Dialog.BUTTON_POSITIVE));
			this._pd.show();
		}
		if (this._wsbr == null) {
			this._wsbr = new WebserviceStatusBroadcastReceiver();
			this._wsbr.register(this);
		}

		try {
			// Failures surface here as UserException; completion comes back through the Delegate
			// callbacks below.
			UserManager.getInstance(Core.getInstance()).reconnect(this);
		} catch (UserException err) {
			// An outdated token gets a long toast; every other type, including an empty login,
			// gets the same incorrect-login alert.
			if (Type.TOKEN_IS_OUTDATED == err.getType()) {
				if (this._toast != null) {
					this._toast.cancel();
					this._toast = null;
				}
				this._toast = Toast.makeText(this, "Votre session est expirée, veuillez vous reconnecter.",
						Toast.LENGTH_LONG);
				this._toast.show();
			} else {
				this.launchAlertDialog("Erreur", "Le login ou le mot de passe est incorrect.");
			}
		}

		if (!UserManager.getInstance(Core.getInstance()).isLoggedIn()) {
			Core.getInstance().updateAccessibility();
		}
	}

	@Override
	public void update(Observable o, Object arg) {
		// Other observables and the SEARCHING status are ignored.
		if (o instanceof WebserviceStatusBroadcastReceiver.Observable) {
			WebserviceStatusBroadcastReceiver.Observable wsbr = (WebserviceStatusBroadcastReceiver.Observable) o;
			if (wsbr.getConnectionStatus() != WebserviceStatusBroadcastReceiver.ConnectionStatus.SEARCHING) {
				Log.d("DEBUG", wsbr.getConnectionStatus().toString());
				Core.runOnUIThreadIfNeeded(this, new Runnable() {
					@Override
					public void run() {
						if (LauncherActivity.this._pd != null) {
							LauncherActivity.this._pd.dismiss();
							LauncherActivity.this._pd = null;
						}
						// The last argument false makes this dialog non-cancelable, so from here
						// the user can no longer cancel the reconnection.
						LauncherActivity.this._pd = ProgressDialog.show(LauncherActivity.this,
								LauncherActivity.this.getString(R.string.act_launcher_pd_authenticating_user_title),
								LauncherActivity.this.getString(R.string.act_launcher_pd_authenticating_user_message),
								true, false);
					}
				});
				// Retried only when not logged in, with the same error handling as onStart.
				if (!UserManager.getInstance(Core.getInstance()).isLoggedIn()) {
					try {
						UserManager.getInstance(Core.getInstance()).reconnect(this);
					} catch (UserException err) {
						if (Type.TOKEN_IS_OUTDATED == err.getType()) {
							if (this._toast != null) {
								this._toast.cancel();
								this._toast = null;
							}
							this._toast = Toast.makeText(this, "Votre session est expirée, veuillez vous reconnecter.",
									Toast.LENGTH_LONG);
							this._toast.show();
						} else {
							this.launchAlertDialog("Erreur", "Le login ou le mot de passe est incorrect.");
						}
					}
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Toast, receiver and dialog are released before super.onDestroy.
		if (this._toast != null) {
			this._toast.cancel();
			this._toast = null;
		}
		if (this._wsbr != null) {
			this._wsbr.unregister(this);
			this._wsbr = null;
		}
		if (this._pd != null) {
			this._pd.dismiss();
			this._pd = null;
		}
		super.onDestroy();
	}

	/**
	 * Listener callback on logout end
	 */
	@Override
	public void logoutFinished(UserManager userManager) {
		// All four delegate outcomes go to the main screen.
		this.launchMainActivity();
	}
	
	/**
	 * Listener callback on login end
	 */
	@Override
	public void loginFinished(UserManager userManager) {
		this.launchMainActivity();
	}
	
	/**
	 * Listener callback on logout end with an exception
	 */
	@Override
	public void logoutFinishedWithException(UserManager userManager, Exception e) {
		this.launchMainActivity();
	}
	
	/**
	 * Listener callback on login end with an exception
	 */
	@Override
	public void loginFinishedWithException(UserManager userManager, Exception e) {
		this.launchMainActivity();
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling the dialog, for example with Back, does the same as its button.
		this.cancelReconnection();
	}
	
	private void launchMainActivity() {
		// The dialog is dismissed before finishing so it is not left showing on a finishing
		// window.
		if (this._pd != null) {
			this._pd.dismiss();
		}
		this.startActivity(new Intent(this, MainActivity.class));
		this.finish();
	}
	
	/**
	 * Stops listening first so update no longer triggers reconnects, then makes one more reconnect
	 * attempt.
	 */
	private void cancelReconnection() {
		this._wsbr.unregister(this);
		this._wsbr = null;
		
		if (this._pd != null) {
			this._pd.dismiss();
		}
		try {
			UserManager.getInstance(Core.getInstance()).reconnect(this);
		} catch (UserException err) {
			if (Type.TOKEN_IS_OUTDATED == err.getType()) {
				if (this._toast != null) {
					this._toast.cancel();
					this._toast = null;
				}
				this._toast = Toast.makeText(this, "Votre session est expirée, veuillez vous reconnecter.",
						Toast.LENGTH_LONG);
				this._toast.show();
			} else {
				this.launchAlertDialog("Erreur", "Le login ou le mot de passe est incorrect.");
			}
		}
	}
	
	/**
	 * Plain alert whose neutral OK button only dismisses it.
	 */
	private void launchAlertDialog(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		builder.show();
	}
	
	/**
	 * Device-count callbacks are not used on this screen.
	 */
	@Override
	public void getNbDevicesLeftFinished(UserManager userManager) {
		// Nothing to do
	}

	@Override
	public void getNbDevicesLeftFinishedWithException(UserManager userManager, Exception e) {
		// Nothing to do
	}

}
