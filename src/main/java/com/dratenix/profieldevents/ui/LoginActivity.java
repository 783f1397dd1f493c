/*
 * Login screen that passes the typed login, password and keep-logged-in choice to the UserManager
 * singleton, then waits for its delegate callbacks. onClick starts the login with this activity as
 * delegate, and a UserException thrown at once, such as for an empty field, is shown straight
 * away. The outcome comes back through loginFinished or loginFinishedWithException, which Core
 * moves onto the UI thread before any view is touched. On success the activity sets RESULT_OK and
 * finishes, and every failure goes through showError, which picks the alert's text from the
 * exception. The logout and device-count callbacks are ignored.
 */
package com.dratenix.profieldevents.ui;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.dratenix.adapters.network.exception.NetworkAdapterException;
import com.dratenix.application.Core;
import com.dratenix.application.ui.RootActivity;
import com.dratenix.business.exception.UserException;
import com.dratenix.profieldevents.R;
import com.dratenix.profieldevents.user.UserManager;

/**
 * Login screen: answers RESULT_OK once the user is logged in.
 */
public class LoginActivity extends RootActivity implements View.OnClickListener, UserManager.Delegate {

	/**
	 * Request code that callers can pass when they start this screen for a result; nothing in this
	 * class reads it.
	 */
	public static final int REQUEST_CODE = 100;

	private EditText _edtLogin = null;
	private EditText _edtPassword = null;
	private CheckBox _chkKeepLoggedIn = null;
	private Button _btnLogin = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_login);
		this._edtLogin = (EditText) this.findViewById(R.id.edtLogin);
		this._edtPassword = (EditText) this.findViewById(R.id.edtPassword);
		this._chkKeepLoggedIn = (CheckBox) this.findViewById(R.id.chkKeepLoggedIn);
		this._btnLogin = (Button) this.findViewById(R.id.btnLogin);
		// The button is the only view this listener is set on, so onClick does not check which
		// view was clicked.
		this._btnLogin.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		try {
			// The fields are read as they stand at click time, and the outcome may arrive later
			// through the Delegate methods below.
			UserManager.getInstance(Core.getInstance()).login(this._edtLogin.getText().toString(),
					this._edtPassword.getText().toString(), this._chkKeepLoggedIn.isChecked(), this);
		} catch (UserException err) {
			this.showError(err);
		}
	}

	@Override
	public void loginFinished(final UserManager userManager) {
		Core.runOnUIThreadIfNeeded(this, new Runnable() {
			@Override
			public void run() {
				// A login that finishes without leaving the user logged in is shown as a wrong
				// login or password.
				if (userManager.isLoggedIn()) {
					LoginActivity.this.setResult(RESULT_OK);
					LoginActivity.this.finish();
				} else {
					LoginActivity.this.showError(new UserException(UserException.Type.LOGIN_OR_PASSWORD_IS_INCORRECT));
				}
			}
		});
	}

	@Override
	public void loginFinishedWithException(UserManager userManager, final Exception e) {
		Core.runOnUIThreadIfNeeded(this, new Runnable() {
			@Override
			public void run() {
				LoginActivity.this.showError(e);
			}
		});
	}

	/**
	 * Empty fields have their own message; the webservice's refusal shows its own messages.
	 */
	private void showError(Exception e) {
		// Default text: any exception not matched below, including other UserException types,
		// shows the incorrect-login message.
		String message = this.getString(R.string.act_login_error_incorrect);
		if (e instanceof UserException && ((UserException) e).getType() == UserException.Type.LOGIN_IS_EMPTY) {
			message = this.getString(R.string.act_login_error_login_empty);
		} else if (e instanceof UserException && ((UserException) e).getType() == UserException.Type.PASSWORD_IS_EMPTY) {
			message = this.getString(R.string.act_login_error_password_empty);
		} else if (e instanceof NetworkAdapterException) {
			// Network failures show every message the adapter collected, one per line.
			message = TextUtils.join("\n", ((NetworkAdapterException) e).getMessages());
		}
		new AlertDialog.Builder(this).setTitle("Erreur").setMessage(message).setNeutralButton("OK", null).show();
	}

	@Override
	public void logoutFinished(UserManager userManager) {
		// Nothing to do
	}

	@Override
	public void logoutFinishedWithException(UserManager userManager, Exception e) {
		// Nothing to do
	}

	@Override
	public void getNbDevicesLeftFinished(UserManager userManager) {
		// Nothing to do
	}

	@Override
	public void getNbDevicesLeftFinishedWithException(UserManager userManager, Exception e) {
		// Nothing to do
	}
}
