/*
 * Sends login, logout and remaining-device requests through one background task type, choosing the
 * request by API mode. Each public method makes a data map and a UserLogger for its mode. Only
 * login stores the user in the map as context, so parseApiResult can write the returned token and
 * its validity back into it. The result handed to the delegate depends on the reply: a Boolean
 * from is_logged_in, a String from nb_devices_left, or FALSE if neither appears.
 */
package com.dratenix.adapters.network;

import com.fenlador.commons.util.json.JsonReaderCache;
import com.fenlador.commons.util.json.JsonToken;
import com.dratenix.business.UserLoginInfo;
import com.dratenix.business.exception.UserException;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UserAdapter extends Adapter {

	public abstract class UserApiModes {
		public static final String LOGIN_USER = "login";
		public static final String LOGOUT_USER = "logout";
		public static final String GET_NB_DEVICES_LEFT = "get_nb_devices_left";
	}

	public abstract class UserApiKeys {
		public static final String LOGIN_USER = "login";
		public static final String PASSWORD_USER = "password";
		public static final String TOKEN = "token";
		public static final String TOKEN_VALIDITY = "token_validity";
		public static final String IS_LOGGED_IN = "is_logged_in";
		public static final String NB_DEVICES_LEFT = "nb_devices_left";
	}

	private static final String API_TOKEN_VALIDITY_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZZZZZ";

	/**
	 * Throws UserException before any task starts when the user is not valid, so the delegate is
	 * not called.
	 */
	public void login(Delegate<Void, Object> delegate,
			UserLoginInfo user) throws UserException {

		if (!user.isValid()) {
			throw new UserException(user);
		}

		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put(DelegateDataKeys.CONTEXT, user);

		UserLogger task = new UserLogger(delegate, data, UserApiModes.LOGIN_USER);
		task.execute(user);
	}

	public void logout(Delegate<Void, Object> delegate) {
		HashMap<String, Object> data = new HashMap<String, Object>();
		UserLogger task = new UserLogger(delegate, data, UserApiModes.LOGOUT_USER);
		// The placeholder user only makes the task's loop run once; outside login mode no
		// parameters are taken from it.
		task.execute(new UserLoginInfo("-","-"));
	}
	
	public void getNbDevicesLeft(Delegate<Void, Object> delegate) {
		HashMap<String, Object> data = new HashMap<String, Object>();
		UserLogger task = new UserLogger(delegate, data, UserApiModes.GET_NB_DEVICES_LEFT);
		task.execute(new UserLoginInfo("-","-"));

	}
	
	/**
	 * Runs one request per user passed and returns the last reply's parsed result.
	 */
	private class UserLogger extends
			Downloader<UserLoginInfo, Void, Object> {

		public UserLogger(
				Delegate<Void, Object> delegate, HashMap<String, Object> data,
				String mode) {
			super(delegate, data);
			setCacheEnabled(false);
			setApiMode(mode);
			data.put(DelegateDataKeys.MODE, getApiMode());
		}

		@Override
		protected Object doInBackground(UserLoginInfo... params) {

			Object result = null;
			for (int i = 0; i < params.length; i++) {
				List<NameValuePair> parameters = new ArrayList<NameValuePair>();
				// Login sends the login plus either the password or, when the password is null,
				// the stored token; the other modes send no parameters.
				if(UserApiModes.LOGIN_USER.equals(getApiMode())) {
					parameters.add(new BasicNameValuePair(
							UserApiKeys.LOGIN_USER, params[i].getLogin()));

					if (params[i].getPassword() == null) {
						parameters.add(new BasicNameValuePair(
								UserApiKeys.TOKEN, params[i].getToken()));
	
					} else {
						parameters.add(new BasicNameValuePair(
								UserApiKeys.PASSWORD_USER, params[i]
										.getPassword()));
					}
				}

				result = download(parameters);
			}
			return result;
		}

		@Override
		protected void onPostExecute(Object result) {
			// Call with callback parameters:
			getDelegate().downloadDidComplete(
					UserAdapter.this,
					getData(),
					result);
		}

		@Override
		protected Object parseApiResult(JsonReaderCache parser)
				throws IOException, IllegalStateException, Exception {

			// Starts as FALSE so a reply with neither is_logged_in nor nb_devices_left still gives
			// a Boolean.
			Object result = false;
			// Only login puts a context user, so for the other modes token fields are skipped
			// rather than stored.
			UserLoginInfo user = (UserLoginInfo) getData().get(
					DelegateDataKeys.CONTEXT);
			if (parser != null) {
				parser.beginObject();
				String name;
				while (parser.hasNext()) {
					name = parser.nextName();

					if (UserApiKeys.IS_LOGGED_IN
							.equals(name)) {
						result = parser.nextBoolean();
						// A logout reply reporting not logged in clears the session id held on
						// Adapter; a true reply leaves it as it is.
						if(UserApiModes.LOGOUT_USER.equals(getApiMode())) {
							if(!((Boolean)result)) {
								Adapter._sessionId = null;
							}
						}
					} else if (user != null
							&& UserApiKeys.TOKEN.equals(name)) {
						if(parser.peek() == JsonToken.NULL) {
							user.setToken(null);
							parser.nextNull();
						} else {
							user.setToken(parser.nextString());
						}
					} else if (user != null
							&& UserApiKeys.TOKEN_VALIDITY
									.equals(name)) {
						if (parser.peek() == JsonToken.NULL) {
							user.setTokenValidity(null);
							parser.nextNull();
						} else {
							// The machine format is read in a fixed locale, whatever the device's.
							SimpleDateFormat tokenDateFormat = new SimpleDateFormat(
									API_TOKEN_VALIDITY_DATE_FORMAT,
									Locale.US);
							// A string that does not match the format throws ParseException, which
							// propagates out of parseApiResult.
							user.setTokenValidity(tokenDateFormat.parse(parser.nextString()));
						}
					} else if(UserApiKeys.NB_DEVICES_LEFT.equals(name)) {
						// This replaces any Boolean read earlier, so when both keys are present
						// the one later in the object wins.
						result=parser.nextString();
					} else {
						parser.skipValue();
					}

				}
				parser.endObject();
			}
			return result;
		}
	}
}
