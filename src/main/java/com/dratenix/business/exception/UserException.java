package com.dratenix.business.exception;

import android.text.TextUtils;

import com.dratenix.business.UserLoginInfo;

/**
 * Login failure raised by the user layer; the Type tells callers which message to show.
 */
public class UserException extends BusinessException {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Internal exception types
	 */
	public enum Type {
		LOGIN_IS_EMPTY, PASSWORD_IS_EMPTY, LOGIN_OR_PASSWORD_IS_INCORRECT, TOKEN_IS_OUTDATED, UNKNOWN
	}
	private Type _type = Type.UNKNOWN;
	
	private UserException() {
		super();
	}
	
	/**
	 * Create an Exception with a valid Type
	 * @param type
	 */
	public UserException(Type type) {
		this();
		this.setType(type);
	}
	
	/**
	 * Classifies the failure in a fixed order: empty login first, then empty password with no
	 * token, then an expired token, else bad credentials. Only the first match counts.
	 */
	public UserException(UserLoginInfo userLoginInfo) {
		this();
		if (TextUtils.isEmpty(userLoginInfo.getLogin())) {
			this.setType(Type.LOGIN_IS_EMPTY);
		} else if (TextUtils.isEmpty(userLoginInfo.getPassword()) && TextUtils.isEmpty(userLoginInfo.getToken())) {
			this.setType(Type.PASSWORD_IS_EMPTY);
		} else if (!TextUtils.isEmpty(userLoginInfo.getToken()) && !userLoginInfo.isTokenValid()) {
			this.setType(Type.TOKEN_IS_OUTDATED);
		} else {
			this.setType(Type.LOGIN_OR_PASSWORD_IS_INCORRECT);
		}
	}

	public Type getType() {
		return _type;
	}

	private void setType(Type type) {
		this._type = type;
	}

}
