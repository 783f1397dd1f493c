/*
 * Converts Customer objects to and from JSON whose keys are short wire names. parse reads one
 * object from the shared reader, maps each short key to its full name through ShortNames, and
 * stores the text value on a new Customer. The two export methods walk the customer's ordered
 * known keys and emit each value under its short name, either into a JSONObject or streamed to a
 * Writer. Both exports send dates as whole seconds since the epoch.
 */
package com.dratenix.adapters.json;

import com.fenlador.commons.util.json.JsonReader;
import com.fenlador.commons.util.json.JsonToken;
import com.fenlador.commons.util.json.JsonWriter;
import com.dratenix.business.Customer;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CustomerAdapter extends Adapter {
	public CustomerAdapter(JsonReader reader) {
		super(reader);
	}

	public CustomerAdapter() {
		super();
	}

	public Customer parse() throws IOException {
		Customer customer = null;

		// Returns null without consuming anything when the next token isn't an object start.
		if (_reader.peek() == JsonToken.BEGIN_OBJECT) {
			customer = new Customer();
			_reader.beginObject();
			while (_reader.hasNext()) {
				if (_reader.peek() == JsonToken.NAME) {
					String shortKey = _reader.nextName();
					// An unrecognised short key gives a null full name, which is still passed on
					// to getTypedValue and setValue.
					String key = ShortNames.getFullName(shortKey);
					Object value = getTypedValue(key);

					customer.setValue(key, value);
				}
			}

			_reader.endObject();
		}

		return customer;
	}

	/**
	 * Builds the object through a HashMap, so the output key order doesn't follow
	 * getOrderedKnownKeys.
	 */
	public JSONObject export(Customer customer) {
		Map<String, Object> map = new HashMap<String, Object>();

		for (Customer.KnownKeys key : customer.getOrderedKnownKeys()) {
			// Expects key.toString() to equal a full name in ShortNames; if it doesn't, shortKey
			// is null and the value goes in under a null key.
			String shortKey = ShortNames.getShortName(key.toString());
			Object value = null;

			switch (key) {
			case ID:
				value = customer.getId().toString();
				break;
			case DATE: // in seconds since UNIX epoch
				// Milliseconds are divided by 1000.0 and rounded to the nearest second, so 1500 ms
				// gives 1.5, which rounds to 2.
				value = Math.round(customer.getDate().getTime() / 1000.0);
				break;
			case SYNC_DATE: // in seconds since UNIX epoch
				// A missing sync date is exported as null rather than left out.
				value = customer.getSyncDate() != null ? Math.round(customer
						.getSyncDate().getTime() / 1000.0) : null;
				break;
			case TITLE:
				value = customer.getTitle();
				break;
			case LASTNAME:
				value = customer.getLastname();
				break;
			case FIRSTNAME:
				value = customer.getFirstname();
				break;
			case SOCIETY:
				value = customer.getSociety();
				break;
			case BADGE_ID:
				value = customer.getBadgeId();
				break;
			case CUSTOM_1:
				value = customer.getCustom1();
				break;
			case CUSTOM_2:
				value = customer.getCustom2();
				break;
			case EMAIL:
				value = customer.getEmail();
				break;
			case MOBILE_PHONE:
				value = customer.getMobilePhone();
				break;
			case FUNCTION:
				value = customer.getFunction();
				break;
			case VISITOR_ID:
				value = customer.getVisitorId();
				break;
			case POSTAL_CODE:
				value = customer.getPostalCode();
				break;
			}

			map.put(shortKey, value);
		}

		return new JSONObject(map);
	}

	/**
	 * Writes the same values as the JSONObject export. The writer, and so out, is always closed,
	 * even after an error.
	 */
	public void export(Customer customer, Writer out) {
		ArrayList<Customer.KnownKeys> keys = customer.getOrderedKnownKeys();

		JsonWriter writer = new JsonWriter(out);

		try {
			writer.beginObject();

			// Same keys and conversions as the map-based export, but written in
			// getOrderedKnownKeys order.
			for (Customer.KnownKeys key : keys) {
				String shortKey = ShortNames.getShortName(key.toString());

				writer.name(shortKey);

				switch (key) {
				case ID:
					writer.value(customer.getId().toString());
					break;
				case DATE: // in seconds since UNIX epoch
					writer.value(Math
							.round(customer.getDate().getTime() / 1000.0));
					break;
				case SYNC_DATE: // in seconds since UNIX epoch
					writer.value(customer.getSyncDate() != null ? Math.round(customer
							.getSyncDate().getTime() / 1000.0) : null);
					break;
				case TITLE:
					writer.value(customer.getTitle());
					break;
				case LASTNAME:
					writer.value(customer.getLastname());
					break;
				case FIRSTNAME:
					writer.value(customer.getFirstname());
					break;
				case SOCIETY:
					writer.value(customer.getSociety());
					break;
				case BADGE_ID:
					writer.value(customer.getBadgeId());
					break;
				case CUSTOM_1:
					writer.value(customer.getCustom1());
					break;
				case CUSTOM_2:
					writer.value(customer.getCustom2());
					break;
				case EMAIL:
					writer.value(customer.getEmail());
					break;
				case MOBILE_PHONE:
					writer.value(customer.getMobilePhone());
					break;
				case FUNCTION:
					writer.value(customer.getFunction());
					break;
				case VISITOR_ID:
					writer.value(customer.getVisitorId());
					break;
				case POSTAL_CODE:
					writer.value(customer.getPostalCode());
					break;
				}
			}

			writer.endObject();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				writer.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Every known or unknown key is read with nextString, so numbers and dates come in as their
	 * text; a JSON null gives null.
	 */
	public Object getTypedValue(String key) throws IOException {
		Object value = null;
		Customer.KnownKeys enumKey = Customer.KnownKeys.getEnum(key);

		// A JSON null must be consumed with nextNull so the reader moves past it; the returned
		// value stays null.
		if (_reader.peek() == JsonToken.NULL) {
			_reader.nextNull();
		} else if (enumKey != null) {
			switch (enumKey) {
			case ID:
			case DATE:
			case TITLE:
			case LASTNAME:
			case FIRSTNAME:
			case SOCIETY:
			case BADGE_ID:
			case CUSTOM_1:
			case CUSTOM_2:
			case EMAIL:
			case MOBILE_PHONE:
			case FUNCTION:
			case VISITOR_ID:
			case POSTAL_CODE:
			case SYNC_DATE:
			default:
				value = _reader.nextString();
				break;
			}
		} else {
			value = _reader.nextString();
		}

		return value;
	}

	/**
	 * Pairs each full field name with its short wire name. Lookups scan every constant and compare
	 * exactly, so getFullName("n") gives "nom", and either direction returns null when nothing
	 * matches.
	 */
	private enum ShortNames {
		ID("id", "uid"), DATE("date", "date"), TITLE("civilite", "c"), LASTNAME(
				"nom", "n"), FIRSTNAME("prenom", "p"), SOCIETY("societe", "s"), BADGE_ID(
				"id_badge", "b"), CUSTOM_1("custom_1", "c1"), CUSTOM_2(
				"custom_2", "c2"), EMAIL("email", "e"), MOBILE_PHONE(
				"tel_mobile", "t"), FUNCTION("fonction", "f"), VISITOR_ID(
				"id_visiteur", "i"), POSTAL_CODE("code_postal", "cp"), SYNC_DATE(
				"syncdate", "sd");

		private String _fullName;
		private String _shortName;

		private ShortNames(String fullName, String shortName) {
			_fullName = fullName;
			_shortName = shortName;
		}

		public static String getFullName(String shortName) {
			for (ShortNames key : ShortNames.values()) {
				if (key._shortName.equals(shortName)) {
					return key._fullName;
				}
			}

			return null;
		}

		public static String getShortName(String fullName) {
			for (ShortNames key : ShortNames.values()) {
				if (key._fullName.equals(fullName)) {
					return key._shortName;
				}
			}

			return null;
		}
	}
}
