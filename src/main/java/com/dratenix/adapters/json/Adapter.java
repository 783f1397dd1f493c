/*
 * Base for JSON adapters, holding the reader that subclasses parse from.
 */
package com.dratenix.adapters.json;

import com.fenlador.commons.util.json.JsonReader;

public abstract class Adapter {
	protected JsonReader _reader;

	public Adapter(JsonReader reader) {
		this._reader = reader;
	}

	public Adapter() {

	}

}
