/*
 * Network adapter error carrying a Type and a list of messages that collects the cause's message
 * and the given message.
 */
package com.dratenix.adapters.network.exception;

import java.util.ArrayList;

public class NetworkAdapterException extends Exception {

	private static final long		serialVersionUID	= 1L;

	private Type					_type;
	private ArrayList<String>		_messages			= new ArrayList<String>();

	public NetworkAdapterException(Type type) {
		_type = type;
	}

	public NetworkAdapterException(String message, Type type) {
		super(message);
		_type = type;
		this.addMessage(message);
	}

	/**
	 * The cause's message is added before the given one; a cause without a message adds a null
	 * entry.
	 */
	public NetworkAdapterException(String message, Throwable throwable,
			Type type) {
		super(message, throwable);
		_type = type;
		this.addMessage(throwable.getMessage());
		this.addMessage(message);
	}

	public NetworkAdapterException(Throwable throwable, Type type) {
		super(throwable);
		_type = type;
		this.addMessage(throwable.getMessage());
	}

	public Type getType() {
		return _type;
	}

	/**
	 * Returns the live list, so changes made by callers show in the exception.
	 */
	public ArrayList<String> getMessages() {
		return _messages;
	}

	public void addMessage(String message) {
		_messages.add(message);
	}

	public enum Type {
		API_EXCEPTION, API_VERSION_EXCEPTION, NO_DATA_EXCEPTION;
	}
}
