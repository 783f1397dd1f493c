package com.dratenix.business.exception;

/**
 * Badge failure raised before any request; the Type tells callers which message to show.
 */
public class BadgeException extends BusinessException {

	private static final long serialVersionUID = 1L;

	/**
	 * Internal exception types
	 */
	public enum Type {
		CODE_INVALID
	}
	/**
	 * The type is stored as given and getType returns it unchanged, null included.
	 */
	private Type _type;

	public BadgeException(Type type) {
		super();
		this._type = type;
	}

	public Type getType() {
		return _type;
	}

}
