package com.dratenix.profieldevents.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.fenlador.application.Identifiable;
import com.fenlador.commons.util.SupportSharedPreferences;
import com.dratenix.adapters.network.Adapter;
import com.dratenix.adapters.network.UserAdapter;
import com.dratenix.application.Core;
import com.dratenix.business.UserLoginInfo;
import com.dratenix.business.exception.UserException;

import java.util.Date;
import java.util.HashMap;

/**
 * Singleton that drives login, logout and device-count requests through UserAdapter and persists
 * the login state and token in private SharedPreferences.
 */
public class UserManager implements Adapter.Delegate<Void, Object> {

  private static final String SP_STORE = "com.dratenix.profieldevents.user.logininfo";
  private static final String SP_KEY_LOGIN = "login";
  private static final String SP_KEY_KEEP_LOGGED_IN = "keepLoggedIn";
  private static final String SP_KEY_TOKEN = "token";
  private static final String SP_KEY_TOKEN_VALIDITY = "token_validity";
  private static final String SP_KEY_LOGGED_IN = "loggedIn";

  private Core _core;
  private static UserManager _userManager;
  private boolean _loggedIn = false;
  // Tells if we are waiting during reconnection (so we do a login that wasn't triggered by the user)
  private boolean _reconnecting = false;

  /* Delegate for UserManager to receive result */
  public interface Delegate {
    void loginFinished(UserManager um);
    void loginFinishedWithException(UserManager um, Exception e);
    void logoutFinished(UserManager um);
    void logoutFinishedWithException(UserManager um, Exception e);
    void getNbDevicesLeftFinished(UserManager um);
    void getNbDevicesLeftFinishedWithException(UserManager um, Exception e);
  }

  /**
   * Integer.MAX_VALUE stands for "no limit" until a count is fetched.
   */
  private int _nbDevicesLeft = Integer.MAX_VALUE;
  private Delegate _delegate = null;

  /* Initialize object */
  private UserManager(Core core) {
    _core = core;
  }

  public static boolean initialized() {
    return _userManager != null;
  }

  /**
   * Only the Core from the first call is kept; later arguments are ignored.
   */
  public static UserManager getInstance(Core core) {
    if(_userManager == null) {
      _userManager = new UserManager(core);
    }

    return _userManager;
  }

  public UserLoginInfo getSavedLoginInfo() {
    SharedPreferences sp = _core.getSharedPreferences(SP_STORE, Context.MODE_PRIVATE);
    String login = sp.getString(SP_KEY_LOGIN, "");
    String token = sp.getString(SP_KEY_TOKEN, "");
    // With no stored validity this is the epoch (time 0).
    Date tokenValidity = new Date(sp.getLong(SP_KEY_TOKEN_VALIDITY, 0));
    boolean keepLoggedIn = sp.getBoolean(SP_KEY_KEEP_LOGGED_IN, false);

    UserLoginInfo res = new UserLoginInfo(login, null, keepLoggedIn, token, tokenValidity);

    // We have to know if the user was logged in last time he used the app
    _loggedIn = sp.getBoolean(SP_KEY_LOGGED_IN, false);

    return res;
  }

  private void storeLoginInfo(UserLoginInfo li) {
    SharedPreferences.Editor editor = _core.getSharedPreferences(SP_STORE, Context.MODE_PRIVATE).edit();
    editor.putString(SP_KEY_LOGIN, li.getLogin());
    editor.putBoolean(SP_KEY_KEEP_LOGGED_IN, li.doesKeepLoggedIn());

    // A missing token is stored as an empty string
    editor.putString(SP_KEY_TOKEN, li.getToken() != null ? li.getToken() : "");
    editor.putLong(SP_KEY_TOKEN_VALIDITY, li.getTokenValidity().getTime());

    // If the user wants to stay logged in
    if (li.doesKeepLoggedIn()) {
      editor.putBoolean(SP_KEY_LOGGED_IN, _loggedIn);
    }

    SupportSharedPreferences.apply(editor);

  }

  /**
   * Keeps the login and keepLoggedIn flag and forces the stored logged-in state to false.
   */
  private void clearToken() {
    SharedPreferences.Editor editor = _core.getSharedPreferences(SP_STORE, Context.MODE_PRIVATE).edit();
    editor.remove(SP_KEY_TOKEN);
    editor.remove(SP_KEY_TOKEN_VALIDITY);
    editor.putBoolean(SP_KEY_LOGGED_IN, false);

    SupportSharedPreferences.apply(editor);
  }

  public void reconnect(Delegate delegate) throws UserException {
    // Defaults to checkOnly, so no network request is made.
    reconnect(delegate, true);
  }

  public void reconnect(Delegate delegate, boolean checkOnly) throws UserException {

    UserLoginInfo li = getSavedLoginInfo();
    Log.d("DEBUG", "Try reconnect");
    // The session was logged in but the token has expired: the token is dropped both in memory and
    // in storage. The delegate is only notified, and the exception only thrown, when a delegate is
    // given.
    if(_loggedIn && !li.isTokenValid()) {
      Log.d("DEBUG", "invalid token");
      // Do not keep the token because it's invalid
      li.clearToken();

      // Force logged in to false
      _loggedIn = false;
      clearToken();

      if (delegate != null) {
        delegate.logoutFinished(this);
        throw new UserException(UserException.Type.TOKEN_IS_OUTDATED);
      }
    } else if (_loggedIn) {
      Log.d("DEBUG", "was already logged in, reconnection");
      // Should check the login info with the webservice
      if (!checkOnly) {
        // Marks this login as automatic, so failures are handled differently in
        // downloadDidFinishWithException.
        _reconnecting = true;
        login(li, delegate);
      }
      // Assuming the previous login was correct and there was no corruption of local data
      else {
        _loggedIn = true;
        if (delegate != null)
          delegate.loginFinished(this);
      }
    } else {
      Log.d("DEBUG", "was not logged in");
      if (delegate != null)
        delegate.loginFinished(this);
    }

  }

  public void login(String login, String password, boolean keep, Delegate delegate) throws UserException {
    // Only one pending delegate is kept; a new request before the previous one completes replaces
    // it, and the earlier caller is never called back.
    _delegate = delegate;
    UserAdapter ua = new UserAdapter();
    UserLoginInfo li = new UserLoginInfo(login, password, keep);
    ua.login(this, li);
  }

  public void login(UserLoginInfo li, Delegate delegate) throws UserException {
    _delegate = delegate;
    UserAdapter ua = new UserAdapter();
    ua.login(this, li);
  }

  public void logout(Delegate delegate) {
    _delegate = delegate;
    UserAdapter ua = new UserAdapter();
    ua.logout(this);
  }

  public void getNbDevicesLeft(Delegate delegate) {
    _delegate = delegate;
    UserAdapter ua = new UserAdapter();
    ua.getNbDevicesLeft(this);
  }

  public boolean isLoggedIn() { return _loggedIn; }


  /* Implementation of Adapter.Delegate */
  @Override
  public String getWSProtocolAndHost() { return _core.getWebserviceURL().toString(); }

  @Override
  public Identifiable getIdentifiable() { return _core; }

  @Override
  public Context getContext() { return _core; }

  @Override
  public void downloadDidBegin(Adapter adapter, HashMap<String, Object> info) {
    if(adapter instanceof UserAdapter) {
    }
  }

  @Override
  public void downloadProgressChanged(Adapter adapter, HashMap<String, Object> info, Void... progress) {
    // Do nothing
  }

  @Override
  public void downloadDidFinishWithException(Adapter adapter, HashMap<String, Object> info, Exception exception) {
    if(adapter instanceof UserAdapter) {
      // Determine what is the context
      if(!_reconnecting && (UserAdapter.UserApiModes.LOGIN_USER.equals(info.get(Adapter.DelegateDataKeys.MODE)) || UserAdapter.UserApiModes.LOGOUT_USER.equals(info.get(Adapter.DelegateDataKeys.MODE)))) {
        _loggedIn = false;
        if (UserAdapter.UserApiModes.LOGOUT_USER.equals(info.get(Adapter.DelegateDataKeys.MODE))) {
          clearToken();
        }
      }

      if(_delegate != null) {
        // Resend the exception in UI in case we are in the mode "login"
        if(UserAdapter.UserApiModes.LOGIN_USER.equals(info.get(Adapter.DelegateDataKeys.MODE))) {
          // if the user is reconnecting to the app we have to see if the exception comes from local payload and if not
          // render the login active else we let the user load the local data
          if (_reconnecting && !(exception instanceof UserException))
            _delegate.loginFinished(this);
          else
            _delegate.loginFinishedWithException(this, exception);
          // Reset here so the next login is treated as user-triggered again.
          _reconnecting = false;
        } else if (UserAdapter.UserApiModes.GET_NB_DEVICES_LEFT.equals(info.get(Adapter.DelegateDataKeys.MODE))) {
          _delegate.getNbDevicesLeftFinishedWithException(this, exception);
        } else {
          _delegate.logoutFinishedWithException(this, exception);
        }

        // Each delegate gets exactly one callback, then is released.
        _delegate = null;
      }
    }
  }

  @Override
  public void downloadDidComplete(Adapter adapter, HashMap<String, Object> info, Object result) {
    if(adapter instanceof UserAdapter) {
      // Determine what is the context
      if(UserAdapter.UserApiModes.LOGIN_USER.equals(info.get(Adapter.DelegateDataKeys.MODE))) {
        // The login result must be a Boolean; a null result counts as not logged in.
        _loggedIn = result != null && ((boolean)result);

        // The next login is treated as user-triggered again.
        _reconnecting = false;

        // Get the login info of the user
        UserLoginInfo li = (UserLoginInfo)info.get(Adapter.DelegateDataKeys.CONTEXT);
        // Store login information (and token) to prevent re-login when possible
        if(_loggedIn) {
          storeLoginInfo(li);
          Log.d("DEBUG", "token extended : " + li.getTokenValidity());
        }

        if(_delegate != null) {
          _delegate.loginFinished(this);
          _delegate = null;
        }
      } else if(UserAdapter.UserApiModes.LOGOUT_USER.equals(info.get(Adapter.DelegateDataKeys.MODE))) {
        // Logout completion always clears the stored token, whatever the result.
        _loggedIn = result != null && ((boolean)result);
        clearToken();

        if(_delegate != null) {
          _delegate.logoutFinished(this);
          _delegate = null;
        }
      } else if(UserAdapter.UserApiModes.GET_NB_DEVICES_LEFT.equals(info.get(Adapter.DelegateDataKeys.MODE))) {
        // A null result or the infinity sign means no device limit, stored as Integer.MAX_VALUE;
        // any other result must be a decimal string, or parseInt throws NumberFormatException.
        if(result == null || (result instanceof String && "\u221E".equals(result))) {
          setNbDevicesLeft(Integer.MAX_VALUE);
        } else {
          setNbDevicesLeft(Integer.parseInt((String)result));
        }

        if(_delegate != null) {
          _delegate.getNbDevicesLeftFinished(this);
          _delegate = null;
        }
      }
    }
  }

  public int getNbDevicesLeft() {
    return _nbDevicesLeft;
  }

  private void setNbDevicesLeft(int nbDevicesLeft) {
    _nbDevicesLeft = nbDevicesLeft;
  }
}
