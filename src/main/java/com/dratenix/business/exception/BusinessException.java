package com.dratenix.business.exception;

/**
 * Base of the failures raised by the business layer.
 */
public class BusinessException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Carries no message or cause; a subclass tells its failures apart through its own fields.
	 */
	public BusinessException() {
		super();
	}
}
